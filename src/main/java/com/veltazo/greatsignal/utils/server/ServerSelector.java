/*
 * Turns a ServiceListResponse into connection choices. buildVpnServers expands each server into
 * one VpnServer per UDP port and leaves out VIP servers unless includeVip is set. It then sorts
 * the entries with compareByPing, and pickBestServer returns the head of that list.
 * sortServersByCountry instead keeps one Server per country, with free ones ahead of VIP ones. The
 * other helpers read a server's best ping, check whether a chosen entry still appears in a newer
 * response, and build a key for it. All methods are static and keep no state.
 */
package com.veltazo.greatsignal.utils.server;

import android.text.TextUtils;

import com.veltazo.greatsignal.adapter.ServiceListAdapter;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.Ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ServerSelector {

    public static boolean isVpnConnected() {
        return SignalService.isConnected();
    }

    /**
     * Returns null when the response is null, has no servers, or contributes no entry, such as
     * when all servers are VIP and includeVip is false.
     */
    public static VpnServer pickBestServer(ServiceListResponse response, boolean includeVip) {
        List<VpnServer> vpnServers = buildVpnServers(response, includeVip);
        if (vpnServers != null && vpnServers.size() > 0) {
            return vpnServers.get(0);
        }
        return null;
    }

    /**
     * Returns null for a null response or a null or empty server list, but an empty list when
     * servers exist and none contribute. A server with three UDP ports yields three entries, and
     * each of them sorts on its own.
     */
    public static List<VpnServer> buildVpnServers(ServiceListResponse response, boolean includeVip) {
        if (response == null) {
            return null;
        }

        List<VpnServer> vpnServers = new ArrayList<>();
        List<Server> servers = response.getServer();
        if (servers != null && servers.size() > 0) {
            for (Server s : servers) {
                if (!s.is_vip()) {
                    // A server's own UDP port list takes priority. Only when it is null are the
                    // config-wide udp2 ports used, if the config has them. Those ports carry no
                    // measured ping, so they sort as unknown.
                    if (s.getUdps() != null) {
                        for (Ping.Port port : s.getUdps()) {
                            VpnServer vpnServer = new VpnServer();
                            vpnServer.server = s;
                            vpnServer.port = port;
                            vpnServers.add(vpnServer);
                        }
                    } else if (response.getConfig().getUdp2() != null) {
                        // getConfig() is read only on this fallback and its VIP twin, so a
                        // response without config works as long as every included server has its
                        // own port list.
                        for (Integer port : response.getConfig().getUdp2()) {
                            VpnServer vpnServer = new VpnServer();
                            vpnServer.server = s;
                            vpnServer.port = new Ping.Port(port);
                            vpnServers.add(vpnServer);
                        }
                    }
                } else {
                    if (s.is_vip() && includeVip) {
                        if (s.getUdps() != null) {
                            for (Ping.Port port : s.getUdps()) {
                                VpnServer vpnServer = new VpnServer();
                                vpnServer.server = s;
                                vpnServer.port = port;
                                vpnServers.add(vpnServer);
                            }
                        } else if (response.getConfig().getUdp2() != null) {
                            for (Integer port : response.getConfig().getUdp2()) {
                                VpnServer vpnServer = new VpnServer();
                                vpnServer.server = s;
                                vpnServer.port = new Ping.Port(port);
                                vpnServers.add(vpnServer);
                            }
                        }
                    }
                }
            }
            // Collections.sort is stable, so entries the comparator ties keep their server-list
            // and port order.
            Collections.sort(vpnServers, new VpnServerComparator());
            return vpnServers;
        }
        return null;
    }

    /**
     * Raw Comparator: every element must be a VpnServer or the casts throw ClassCastException.
     */
    public static class VpnServerComparator implements Comparator {

        @Override
        public int compare(Object oa, Object ob) {
            return compareServers((VpnServer) oa, (VpnServer) ob);
        }

        public int compareServers(VpnServer a, VpnServer b) {
            return compareByPing(a, b);
        }
    }

    // Servers with a known ping come first, lower ping first; unresolved ties prefer "us".
    private static int compareByPing(VpnServer a, VpnServer b) {
        int result = 0;
        // Negative values count as unknown. Pings 30 and 50 give -1, and unknown against 50 gives
        // 1. Two unknowns from "US" and "de" give -1, since case is ignored. Equal or unknown
        // pings from the same country, or from two non-us countries, give 0.
        float aPing = SignalUtils.intToFloat(a.port.ping);
        float bPing = SignalUtils.intToFloat(b.port.ping);
        if (aPing < 0 && bPing < 0) {
            if (!a.server.getCountry().equalsIgnoreCase(b.server.getCountry())) {
                if (a.server.getCountry().equalsIgnoreCase("us")) {
                    result = -1;
                } else if (b.server.getCountry().equalsIgnoreCase("us")) {
                    result = 1;
                }
            }
        } else if (aPing < 0 && bPing >= 0) {
            result = 1;
        } else if (aPing >= 0 && bPing < 0) {
            result = -1;
        } else if (aPing < bPing) {
            result = -1;
        } else if (aPing == bPing) {
            if (!a.server.getCountry().equalsIgnoreCase(b.server.getCountry())) {
                if (a.server.getCountry().equalsIgnoreCase("us")) {
                    result = -1;
                } else if (b.server.getCountry().equalsIgnoreCase("us")) {
                    result = 1;
                }
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Neither the response nor its server list is null-checked. Servers are grouped by country
     * within the free and VIP sets. Each group is sorted with ServiceListAdapter.ServerComparator
     * and its first element kept, then the picks are sorted again. A country with both kinds
     * appears once in each half.
     */
    public static List<Server> sortServersByCountry(ServiceListResponse serviceList) {
        List<Server> pickedServers = new ArrayList<>();

        List<Server> servers = serviceList.getServer();
        List<Server> freeServers = new ArrayList<>();
        List<Server> vipServers = new ArrayList<>();
        for (Server s : servers) {
            if (s.is_vip()) {
                vipServers.add(s);
            } else {
                freeServers.add(s);
            }
        }

        HashMap<String, List<Server>> freeServersMap = new HashMap<>();
        HashMap<String, List<Server>> vipServersMap = new HashMap<>();

        for (Server s : freeServers) {
            String country = s.getCountry();
            if (!freeServersMap.containsKey(country)) {
                List<Server> serverList = new ArrayList<>();
                serverList.add(s);
                freeServersMap.put(country, serverList);
            } else {
                List<Server> current = freeServersMap.get(country);
                current.add(s);
                freeServersMap.put(country, current);
            }
        }

        for (Server s : vipServers) {
            String country = s.getCountry();
            if (!vipServersMap.containsKey(country)) {
                List<Server> serverList = new ArrayList<>();
                serverList.add(s);
                vipServersMap.put(country, serverList);
            } else {
                List<Server> current = vipServersMap.get(country);
                current.add(s);
                vipServersMap.put(country, current);
            }
        }

        Set<String> freeKeys = freeServersMap.keySet();
        for (String key : freeKeys) {
            Collections.sort(freeServersMap.get(key), new ServiceListAdapter.ServerComparator());
        }

        Set<String> vipKeys = vipServersMap.keySet();
        for (String key : vipKeys) {
            Collections.sort(vipServersMap.get(key), new ServiceListAdapter.ServerComparator());
        }

        freeServers.clear();
        // Every country list was created holding a server, so get(0) cannot fail; HashMap key
        // order stays arbitrary until the sorts below.
        for (String key : freeKeys) {
            freeServers.add(freeServersMap.get(key).get(0));
        }

        vipServers.clear();
        for (String key : vipKeys) {
            vipServers.add(vipServersMap.get(key).get(0));
        }

        Collections.sort(freeServers, new ServiceListAdapter.ServerComparator());
        Collections.sort(vipServers, new ServiceListAdapter.ServerComparator());

        pickedServers.addAll(freeServers);
        pickedServers.addAll(vipServers);

        return pickedServers;
    }

    /**
     * Returns Ping.INVALID_PING when the server has no port list; otherwise it returns the
     * smallest non-negative intToFloat value, so 120, -1 and 80 give 80. An empty list or
     * all-negative values leave Integer.MAX_VALUE.
     */
    public static float getBestPing(Server server) {
        float lowestPing = Ping.INVALID_PING;
        if (server.getUdps() != null) {
            lowestPing = Integer.MAX_VALUE;
            for (Ping.Port port : server.getUdps()) {
                float value = SignalUtils.intToFloat(port.ping);
                if (lowestPing > value && value >= 0) {
                    lowestPing = value;
                }
            }
        }
        return lowestPing;
    }

    /**
     * Matches on IP and VIP flag only, not port or protocol, and TextUtils.equals treats two null
     * IPs as equal. Null arguments or a null server list give false.
     */
    public static boolean containsServer(VpnServer vpnServer, ServiceListResponse response) {
        if (vpnServer != null && vpnServer.server != null && response != null) {
            if (response.getServer() != null) {
                for (Server s : response.getServer()) {
                    if (TextUtils.equals(vpnServer.server.getIp(), s.getIp()) &&
                            vpnServer.server.is_vip() == s.is_vip()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The port is not part of the key, so entries for different ports of one server with the same
     * proto share it.
     */
    public static String getServerKey(VpnServer vpnServer) {
        return vpnServer.server.getIp() + ":" + vpnServer.proto;
    }
}
