/*
 * Holds the fields of an app update check reply (version name, version code, minimum version,
 * description and creation time), each with a plain getter and setter. The snake_case field names
 * carry no serialized-name annotations, so a field-name JSON binding reads them under these exact
 * keys. toString is inherited from BaseResponse.
 */
package com.veltazo.greatsignal.net.response;

public class CheckUpdateResponse extends BaseResponse {
    private String app_ver_name;
    private int app_ver_code;
    private int app_ver_min;
    private String desc;
    private String create_time;

    public String getApp_ver_name() {
        return app_ver_name;
    }

    public void setApp_ver_name(String app_ver_name) {
        this.app_ver_name = app_ver_name;
    }

    public int getApp_ver_code() {
        return app_ver_code;
    }

    public void setApp_ver_code(int app_ver_code) {
        this.app_ver_code = app_ver_code;
    }

    public int getApp_ver_min() {
        return app_ver_min;
    }

    public void setApp_ver_min(int app_ver_min) {
        this.app_ver_min = app_ver_min;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
