/*
 * Models a server list reply: a ConfigBean with tunnel settings and a list of Server entries, each
 * reached through plain getters and setters. The lists are stored and returned by reference, so a
 * caller reading a getter works on the same list the setter received, or gets null if it was never
 * set.
 */
package com.veltazo.greatsignal.net.response;

import com.veltazo.greatsignal.app.model.Server;

import java.util.List;

public class ServiceListResponse extends BaseResponse {

    private ConfigBean config;
    private List<Server> server;

    public ConfigBean getConfig() {
        return config;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public List<Server> getServer() {
        return server;
    }

    public void setServer(List<Server> server) {
        this.server = server;
    }

    /**
     * Tunnel settings from the reply: the MTU as an int, DNS servers as strings, and three
     * separate integer port lists named udp, tcp and udp2.
     */
    public static class ConfigBean {

        private int tun_mtu;
        private List<String> dns_server;
        /**
         * Marked deprecated, so code calling getUdp or setUdp gets a compiler warning; the getter
         * and setter still read and write it like the other lists.
         */
        @Deprecated
        private List<Integer> udp;
        private List<Integer> tcp;
        private List<Integer> udp2;


        public int getTun_mtu() {
            return tun_mtu;
        }

        public void setTun_mtu(int tun_mtu) {
            this.tun_mtu = tun_mtu;
        }

        public List<String> getDns_server() {
            return dns_server;
        }

        public void setDns_server(List<String> dns_server) {
            this.dns_server = dns_server;
        }

        public List<Integer> getUdp() {
            return udp;
        }

        public void setUdp(List<Integer> udp) {
            this.udp = udp;
        }

        public List<Integer> getTcp() {
            return tcp;
        }

        public void setTcp(List<Integer> tcp) {
            this.tcp = tcp;
        }

        public List<Integer> getUdp2() {
            return udp2;
        }

        public void setUdp2(List<Integer> udp2) {
            this.udp2 = udp2;
        }
    }
}
