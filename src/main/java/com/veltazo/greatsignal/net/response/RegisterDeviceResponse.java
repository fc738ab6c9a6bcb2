/*
 * Holds the device id and token returned on registration. Under Gson, the SerializedName
 * annotations bind them to the auth_id and auth_token JSON keys. toString rebuilds that same JSON
 * shape with org.json instead of the inherited serializer.
 */
package com.veltazo.greatsignal.net.response;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceResponse extends BaseResponse{

    @SerializedName("auth_id")
    private long dev_id;
    @SerializedName("auth_token")
    private long dev_token;

    public long getDev_id() {
        return dev_id;
    }

    public void setDev_id(long dev_id) {
        this.dev_id = dev_id;
    }

    public long getDev_token() {
        return dev_token;
    }

    public void setDev_token(long dev_token) {
        this.dev_token = dev_token;
    }

    @Override
    public String toString() {
        // If building the JSONObject throws, the stack trace is printed and the empty string is
        // returned.
        String rs = "";
        try {
            JSONObject reg = new JSONObject();
            reg.put("auth_id", dev_id);
            reg.put("auth_token", dev_token);
            rs = reg.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rs;
    }
}
