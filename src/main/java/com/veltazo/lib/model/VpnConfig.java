/*
 * Plain settings holder that SignalHelper.startVpn stores and SignalService reads to build the
 * tunnel and call native connect. It holds credentials, server host, key, protocol and port, plus
 * MTU, session label, configure intent, excluded packages and DNS servers. Both lists start empty,
 * so an untouched list adds nothing.
 */
package com.veltazo.lib.model;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public class VpnConfig {

    /**
     * Values for proto, which is passed unchanged to the native connect call.
     */
    public static final int PROTO_UDP = 1;
    public static final int PROTO_TCP = 2;

    public long userId;
    public long userToken;

    public String host;
    public String key;
    public int proto;
    public int port;

    public int mtu;
    public String sessionName;
    public PendingIntent configIntent;

    public List<String> blackList = new ArrayList<String>();
    public List<String> dnsServers = new ArrayList<String>();

    @Override
    public String toString() {
        return "VpnConfig{" +
                "userId=" + userId +
                ", userToken=" + userToken +
                ", host='" + host + '\'' +
                ", key='" + key + '\'' +
                ", proto=" + proto +
                ", port=" + port +
                ", mtu=" + mtu +
                ", sessionName='" + sessionName + '\'' +
                ", configIntent=" + configIntent +
                ", blackList=" + blackList +
                ", dnsServers=" + dnsServers +
                '}';
    }
}
