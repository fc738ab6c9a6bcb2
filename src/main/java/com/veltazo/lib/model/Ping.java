/*
 * A probe target (address and key) holding one Port record per UDP and TCP port. Each record
 * starts with no ping and full loss until SignalHelper.testPing fills in measured values. Port
 * orders records by ping time and places ports without a valid ping last.
 */
package com.veltazo.lib.model;

import java.util.ArrayList;
import java.util.List;

public class Ping {
    public static final int INVALID_PING = -1;
    public String ip;
    public String key;
    public List<Port> udps;
    public List<Port> tcps;

    public Ping(String ip, String key, int[] udpPorts, int[] tcpPorts) {
        this.ip = ip;
        this.key = key;
        udps = new ArrayList<>();
        tcps = new ArrayList<>();
        for (int udp : udpPorts) {
            udps.add(new Port(udp));
        }
        for (int tcp : tcpPorts) {
            tcps.add(new Port(tcp));
        }
    }

    @Override
    public String toString() {
        return "Ping{" +
                "ip='" + ip + '\'' +
                ", key='" + key + '\'' +
                ", udps=" + udps +
                ", tcps=" + tcps +
                '}';
    }

    public static class Port implements Comparable<Port> {
        public int port;
        public int ping;
        public int lost;

        public Port(int port) {
            this.port = port;
            this.ping = INVALID_PING;
            // Ping starts at INVALID_PING and loss at 100, so an unprobed port ranks as
            // unreachable.
            this.lost = 100;
        }

        @Override
        public String toString() {
            return "Port{" +
                    "port=" + port +
                    ", ping=" + ping +
                    ", lost=" + lost +
                    '}';
        }

        @Override
        public int compareTo(Port o) {
            int result = -1;

            if (ping < 0) {
                result = o.ping < 0 ? 0 : 1;
            } else {
                if (o.ping < 0) {
                    result = -1;
                } else {
                    if (this.ping == o.ping) {
                        result = 0;
                    } else if (this.ping < o.ping) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                }
            }

            return result;
        }
    }
}
