/*
 * Pairs a Server with one chosen port and a protocol number that starts at 1, printed as JSON.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.lib.model.Ping;

public class VpnServer {
    public int proto = 1;

    public Server server;
    public Ping.Port port;

    @Override
    public String toString() {
        return JsonUtil.toJson(this, VpnServer.class);
    }
}
