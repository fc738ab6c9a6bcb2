/*
 * Answers connectivity questions from the ConnectivityManager obtained at construction, which
 * needs the ACCESS_NETWORK_STATE permission. Each check queries the active network afresh and
 * stores it in networkInfo. getNetworkType combines the two checks into a text label.
 */
package com.veltazo.greatsignal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @Class: NetworkHelper
 * @Description: 网络工具类
 * //android.permission.ACCESS_NETWORK_STATE
 */

public class NetworkHelper {
    private ConnectivityManager connectivityManager;
    /**
     * Holds whichever active network the latest check saw and is overwritten on each call.
     */
    private NetworkInfo networkInfo;
    private Context context;

    public NetworkHelper(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
    * 获取当前网络是否打开
    * @return 是否有网络，true：有链接; false:断开链接
    */
    public boolean isConnected() {
        boolean connected = false;
        // If the service lookup returned null, every check reports false.
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * 获取当前是否为移动网络连接
     * @return true：移动网络已连接; false:未连接或非移动网络
     */
    public boolean isMobileConnected() {
        boolean connected = false;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connected = true;
            }
        }
        return connected;
    }

    public String getNetworkType() {
        String type = "unknown";
        if (isConnected()) {
            // Any connected network that is not TYPE_MOBILE is labelled "wifi". The two checks
            // query the active network separately.
            type = "wifi";
            if (isMobileConnected()) {
                type = "mobile";
            }
        }
        return type;
    }
}
