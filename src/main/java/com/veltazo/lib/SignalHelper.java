/*
 * Singleton bridge to the native library "channel". startVpn stores the VpnConfig, and
 * SignalService reads it back through getVpnConfig, so startVpn must run before the service thread
 * needs it. The native methods handle connecting, disconnecting, status and probing. testPing
 * flattens a list of Ping targets into parallel arrays for a single native call and writes the
 * results back into each Port. checkPort splits a UDP port range into chunks for the native
 * scanner.
 */
package com.veltazo.lib;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalHelper {
    private static String TAG = "SignalHelper";
    private static SignalHelper _instance = null;

    /**
     * Creation is synchronized on the class, so concurrent first calls build only one instance.
     */
    public static SignalHelper getInstance() {
        synchronized (SignalHelper.class) {
            if (null == _instance) {
                _instance = new SignalHelper();
            }
        }

        return _instance;
    }

    static {
        // Loads the native library once at class initialization so the native methods below can
        // link.
        System.loadLibrary("channel");
    }

    private VpnConfig _vpnConfig = null;

    private SignalHelper() {

    }

    /**
     * Private, with no Java caller in this class. VpnService.protect lets the given socket bypass
     * the tunnel; the call is skipped when no service instance exists.
     */
    private void protectFd(int fd) {
        if (SignalService.getInstance() != null) {
            SignalService.getInstance().protect(fd);
        }
    }

    public VpnConfig getVpnConfig() {
        return _vpnConfig;
    }

    /**
     * The config is stored before consent is checked. A non-null Intent from prepare means the
     * user has not yet granted VPN consent; it is returned for the caller to launch, and the
     * service is not started. A null result means consent exists, so SignalService is started and
     * null is returned.
     */
    public Intent startVpn(Context context, VpnConfig config) {
        _vpnConfig = config;
        Intent intent = VpnService.prepare(context);
        if (intent == null) {
            context.startService(new Intent(context, SignalService.class));
        } else {
            return intent;
        }

        return null;
    }

    /**
     * Same flow as above, but it starts the given service class instead of SignalService.
     */
    public Intent startVpn(Context context, VpnConfig config, Class<?> cls) {
        _vpnConfig = config;
        Intent intent = VpnService.prepare(context);
        if (intent == null) {
            context.startService(new Intent(context, cls));
        } else {
            return intent;
        }

        return null;
    }

    public void stopVpn() {
        disconnect();
    }

    public native void connect(int fd, int proto, String ip, String key, int port, long userId, long userToken);

    public native void disconnect();

    public native boolean isConnecting();

    private native void sendPing(int pingCount, String[] ips, String[] keys, int[] udpPorts, int[] tcpPorts, int[] outPings, int[] outLosts);

    public native int[] getStat();

    private native int[] checkUdpPorts(String ip, int portStart, int portEnd);

    /**
     * Array sizes and port numbers come only from the first Ping, so every Ping must have the same
     * UDP and TCP port counts. Results are laid out per IP with UDP ports first, then TCP ports.
     * Example: with 2 IPs, 2 UDP ports and 1 TCP port, there are 6 slots; slot 4 gives 4/3=1
     * (second IP) and 4%3=1, which is that IP's second UDP port.
     */
    public void testPing(List<Ping> processingPings, int pingCount) {
        // Returning on null or empty input also keeps the division by the list size below from
        // reaching zero.
        if (processingPings == null || processingPings.size() == 0) return;
        Ping first = processingPings.get(0);
        String[] ips = new String[processingPings.size()];
        String[] keys = new String[processingPings.size()];
        int[] udpPorts = new int[first.udps.size()];
        int[] tcpPorts = new int[first.tcps.size()];
        int[] outPings = new int[processingPings.size() * (udpPorts.length + tcpPorts.length)];
        int[] outLosts = new int[processingPings.size() * (udpPorts.length + tcpPorts.length)];

        for (int i = 0; i < processingPings.size(); i++) {
            Ping current = processingPings.get(i);
            ips[i] = current.ip;
            keys[i] = current.key;
        }

        for (int i = 0; i < first.udps.size(); i++) {
            udpPorts[i] = first.udps.get(i).port;
        }

        for (int i = 0; i < first.tcps.size(); i++) {
            tcpPorts[i] = first.tcps.get(i).port;
        }

        sendPing(pingCount, ips, keys, udpPorts, tcpPorts, outPings, outLosts);

        // assign data back to objects
        int portCountPerIP = outPings.length / processingPings.size();
        for (int i = 0; i < outPings.length; i++) {
            Ping current = processingPings.get(i / portCountPerIP);
            int portIndex = i % portCountPerIP;

            // udp ports come before tcp ports
            if (portIndex < first.udps.size()) {
                current.udps.get(portIndex).ping = outPings[i];
                current.udps.get(portIndex).lost = outLosts[i];
            } else {
                current.tcps.get(portIndex - first.udps.size()).ping = outPings[i];
                current.tcps.get(portIndex - first.udps.size()).lost = outLosts[i];
            }
        }
    }

    private static final int PORT_STEP_MAX = 200;

    public Map<Integer, Integer> checkPort(String ip, int portStart, int portEnd) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        // Scans [portStart, portEnd) in chunks of at most PORT_STEP_MAX. For 1000 to 1450 the
        // native calls cover 1000–1200, 1200–1400 and 1400–1450, and each result index j maps back
        // to port i + j. An empty or reversed range yields an empty map.
        for (int i = portStart; i < portEnd; i += PORT_STEP_MAX) {
            int[] result = checkUdpPorts(ip, i, Math.min(portEnd, i + PORT_STEP_MAX));
            for (int j = 0; j < result.length; j++) {
                map.put(j + i, result[j]);
            }
        }

        return map;
    }
}
