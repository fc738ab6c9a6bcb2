/*
 * Process-wide manager of the VPN service list, the chosen server and the connection state, which
 * it turns into a VpnConfig for starting the VPN service. A background loader reads the service
 * list from a local cache and falls back to the ad config. setServiceList then stores it, writes
 * the cache and rebuilds the server list. buildConfig picks a server, with ServerSelector when the
 * protocol is 102 and otherwise keeping the current one, and merges it with the device
 * registration. connect() checks VPN permission and state and tells listeners what to do next.
 * startVpn and reconnectWithPort start the service through SignalHelper, and disconnects run in a
 * VpnStopTask.
 */
package com.veltazo.greatsignal.utils.server;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.AppContext;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.app.task.VpnStopTask;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.db.dao.AppSwitchDao;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.service.GreenService;
import com.veltazo.greatsignal.utils.DateUtil;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.VpnConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VpnConnectionManager {

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    public static VpnConnectionManager instance;
    private static final String LOG_TAG = VpnConnectionManager.class.getSimpleName();

    /**
     * Static and overwritten by each construction with the application context.
     */
    private static Context appContext;
    /**
     * Static, so it is shared by every instance, and the constructor resets it to IDLE.
     */
    private static ConnectionState state = ConnectionState.IDLE;
    private AppSwitchDao appSwitchDao;

    private VpnServer currentServer;
    private long bestPing = Long.MAX_VALUE;
    /**
     * Defaults to 102; only that value makes buildConfig run server selection.
     */
    private int protocol;

    private List<VpnStatusListener> listeners;
    private List<VpnServer> serverList;
    private ServiceListResponse serviceList;
    /**
     * Keyed by ServerSelector.getServerKey; the first server stored for a key is kept.
     */
    private HashMap<String, VpnServer> serverCache;


    /**
     * Set only in the last branch of connect().
     */
    private long connectStartTime;

    public VpnConnectionManager() {
        listeners = new ArrayList<>();
        appContext = AppContext.getInstance();
        appSwitchDao = new AppSwitchDao(appContext, null);

        protocol = 102;
        state = ConnectionState.IDLE;
        serverList = new ArrayList<>();
        serverCache = new HashMap<>();
    }

    /**
     * The method is synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized VpnConnectionManager getInstance() {
        if (instance == null) {
            synchronized (VpnConnectionManager.class) {
                instance = new VpnConnectionManager();
            }
        }
        return instance;
    }

    public VpnConfig buildConfig() {
        ServiceListResponse serviceResponse = getServiceList();
        // Without a service list or its config, the result is null and the current server is left
        // unchanged.
        if (serviceResponse != null && serviceResponse.getConfig() != null) {
            boolean isDeviceFlagged = SignalUtils.isDeviceFlagged(appContext);
            // The device-flag result is handed to the selector and can change which server it
            // picks.
            VpnServer bestServer = getProtocol() == 102 ? ServerSelector.pickBestServer(serviceResponse, isDeviceFlagged) : getCurrentServer();
            if (bestServer == null) {
                // Clears the current server and notifies listeners so a stale choice is not
                // reused.
                setCurrentServer(null);
                return null;
            }
            setCurrentServer(bestServer);
            return buildVpnConfig(loadRegisterDevice());
        }
        return null;
    }

    /**
     * Uses the current server with no selection, so it needs a loaded service list with config and
     * a current server with server and port set.
     */
    public VpnConfig getConfig() {
        return buildVpnConfig(loadRegisterDevice());
    }

    /**
     * The registration is non-null by contract; loadRegisterDevice always returns one.
     */
    private VpnConfig buildVpnConfig(@NonNull RegisterDeviceResponse registerDeviceResponse) {
        ServiceListResponse serviceResponse = getServiceList();
        VpnServer bestServer = getCurrentServer();

        VpnConfig config = new VpnConfig();
        config.sessionName = appContext.getString(R.string.app_name);
        config.configIntent = null;
        config.dnsServers.addAll(serviceResponse.getConfig().getDns_server());
        config.host = bestServer.server.getIp();
        config.key = bestServer.server.getObs_key();
        config.port = bestServer.port.port;
        config.mtu = serviceResponse.getConfig().getTun_mtu();
        config.proto = VpnConfig.PROTO_UDP;
        config.userId = registerDeviceResponse.getDev_id();
        config.userToken = registerDeviceResponse.getDev_token();
        // Packages stored with status 1 in AppSwitchDao go into the config's blackList.
        config.blackList = appSwitchDao.queryPackagesByStatus(1);

        // Log formatting sits in its own try, so a failure there still lets the config be
        // returned.
        try {
            LogUtil.debug(LOG_TAG, String.format(Locale.US, "(user:%s)Connect to Server:%s, Port:%s, Proto:%s",
                    String.valueOf(config.userId),
                    bestServer.server.getIp(),
                    bestServer.port.port,
                    config.proto));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    private RegisterDeviceResponse loadRegisterDevice() {
        RegisterDeviceResponse responseInfo = PreferenceStore.getRegisterInfo(appContext);
        // Without saved registration the device gets dev_id 0 and a token from
        // SignalUtils.getDeviceIdNumber.
        if (responseInfo == null) {
            responseInfo = new RegisterDeviceResponse();
            responseInfo.setDev_id(0);
            responseInfo.setDev_token(SignalUtils.getDeviceIdNumber(appContext));
        }
        return responseInfo;
    }

    public void reloadServices() {
        loadAdServices();
    }

    /**
     * Checks run in order: missing VPN permission, then CONNECTING, then CONNECTED or IDLE, all
     * while the service reports connected. For example, granted permission, a connected service
     * and state CONNECTED give notifyConnected. A disconnected service falls through to
     * notifyIdle.
     */
    public void connect() {
        Intent prepareIntent = prepareIntent();
        if (prepareIntent != null) {
            notifyPrepare();
        } else if (isConnecting()) {
            notifyConnecting();
        } else if (isConnectedOrIdle()) {
            notifyConnected();
        } else {
            connectStartTime = System.currentTimeMillis();
            notifyIdle();
        }
    }

    /**
     * Starts only when a server is chosen and the service is not connected; the result is always
     * true.
     */
    public synchronized boolean startVpn() {
        if (getCurrentServer() != null && !isConnected()) {
            if (appContext != null) {
                SignalHelper.getInstance().startVpn(appContext, getConfig(), GreenService.class);
            }
        }
        return true;
    }

    public boolean reconnectWithPort(int port) {
        // Overwrites the port on the current server object, so later configs use it too; this
        // throws when no server is set.
        getCurrentServer().port.port = port;
        // The VPN is restarted only after the stop task reports a result, not after an error.
        onDisconnect(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                if (getCurrentServer() != null && appContext != null) {
                    SignalHelper.getInstance().startVpn(appContext, getConfig(), GreenService.class);
                }

            }

            @Override
            public void onError() {

            }
        });

        // Returns false at once; the restart happens asynchronously in the stop listener.
        return false;
    }

    public void onDisconnect(BackgroundTask.TaskListener listener) {
        BackgroundTask task = new VpnStopTask();
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {
                // Listeners receive false while stopping, and true on either result or error.
                notifyConnectionChanged(false);
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onResult(Object result) {
                notifyConnectionChanged(true);
                if (listener != null) {
                    listener.onResult(result);
                }
            }

            @Override
            public void onError() {
                notifyConnectionChanged(true);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        task.start();
    }

    public boolean isConnected() {
        return SignalService.isConnected();
    }

    public boolean isConnecting() {
        // True only when the service reports connected and the stored state is CONNECTING.
        return isConnected() && getState() == ConnectionState.CONNECTING;
    }

    public boolean isConnectedOrIdle() {
        return (isConnected() && getState() == ConnectionState.CONNECTED)
                || (isConnected() && getState() == ConnectionState.IDLE);
    }

    /**
     * Null when no service list or config is loaded; otherwise the udp2 list is copied into a new
     * array.
     */
    public int[] getUdpPorts() {
        ServiceListResponse serviceResponse = getServiceList();
        int[] result = null;
        if (serviceResponse != null && serviceResponse.getConfig() != null) {
            List<Integer> udp2Array = serviceResponse.getConfig().getUdp2();
            result = new int[udp2Array.size()];
            for (int i = 0; i < udp2Array.size(); i++) {
                result[i] = udp2Array.get(i);
            }
        }
        return result;
    }

    /**
     * Same as getUdpPorts but copies the tcp list.
     */
    public int[] getTcpPorts() {
        ServiceListResponse serviceResponse = getServiceList();
        int[] result = null;
        if (serviceResponse != null && serviceResponse.getConfig() != null) {
            List<Integer> tcpArray = serviceResponse.getConfig().getTcp();
            result = new int[tcpArray.size()];
            for (int i = 0; i < tcpArray.size(); i++) {
                result[i] = tcpArray.get(i);
            }
        }
        return result;
    }

    public String getObfuscationKey() {
        VpnServer server = getCurrentServer();
        if (server != null && server.server != null) {
            return server.server.getObs_key();
        }
        return null;
    }


    /**
     * prepareIntent() is evaluated again for each listener.
     */
    private void notifyPrepare() {
        for (VpnStatusListener listener : listeners) {
            listener.onPrepare(prepareIntent());
        }
    }

    private void notifyConnecting() {
        for (VpnStatusListener listener : listeners) {
            listener.onConnecting();
        }
    }

    private void notifyConnected() {
        for (VpnStatusListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void notifyIdle() {
        for (VpnStatusListener listener : listeners) {
            listener.onIdle();
        }
    }

    private void notifyServerChanged() {
        for (VpnStatusListener listener : listeners) {
            listener.onServerChanged();
        }
    }

    private void notifyStateChanged() {
        for (VpnStatusListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    // false while the disconnect task runs, true once it has ended
    private void notifyConnectionChanged(boolean enabled) {
        for (VpnStatusListener listener : listeners) {
            listener.onConnectionChanged(enabled);
        }
    }

    public void addListener(VpnStatusListener listener) {
        // Duplicates are detected by identity, while removeListener removes by equals.
        if (indexOfListener(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnStatusListener listener) {
        listeners.remove(listener);
    }

    public Intent prepareIntent() {
        return VpnService.prepare(appContext);
    }

    private int indexOfListener(VpnStatusListener listener) {
        if (listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) == listener) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setCurrentServer(VpnServer server) {
        currentServer = server;
        // The server is cached before listeners are told, so they see it in getServerCache.
        cacheServer(server);
        notifyServerChanged();
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    public long getConnectStartTime() {
        return connectStartTime;
    }

    public void setState(ConnectionState state) {
        // Updates the static state, notifies listeners, then broadcasts a status-change intent
        // when a context exists.
        VpnConnectionManager.state = state;
        notifyStateChanged();
        if (appContext != null) {
            Intent intentVpnStatusChanged = new Intent("com.veltazo.greatsignal.vpn_status_change");
            appContext.sendBroadcast(intentVpnStatusChanged);
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    private void updateServerList(List<VpnServer> serverList) {
        // A null or empty list is ignored, so the previous servers stay in place.
        if (serverList != null && serverList.size() > 0) {
            this.serverList.clear();
            this.serverList.addAll(serverList);
        }
    }

    public List<VpnServer> getServerList() {
        // Built on demand when no servers are held yet.
        if (serverList == null || serverList.size() <= 0) {
            updateServerList(ServerSelector.buildVpnServers(serviceList, SignalUtils.isDeviceFlagged(appContext)));
        }
        return serverList;
    }

    public boolean hasValidPing() {
        long pingSuccTime = PreferenceStore.getPingSuccTime(appContext);
        boolean hasPingSuccTime = pingSuccTime > 0;
        // True only when a successful ping has been recorded and isOverdueAfter says one hour has
        // not passed, and the current server has a port whose ping is above 0.
        if (hasPingSuccTime && !DateUtil.isOverdueAfter(pingSuccTime, Calendar.HOUR_OF_DAY, 1))
            return getCurrentServer() != null && getCurrentServer().server != null && getCurrentServer().port != null && getCurrentServer().port.ping > 0;
        return false;
    }

    public Map<String, VpnServer> getServerCache() {
        if (serverCache == null) {
            serverCache = new HashMap<>();
        }
        return serverCache;
    }

    public void setServiceList(ServiceListResponse serviceList) {
        // Stored even when null; a non-null list is saved as JSON to the "cache_services" file,
        // and save failures are only printed.
        this.serviceList = serviceList;
        if (appContext != null && serviceList != null) {
            String jsonText = JsonUtil.toJson(this.serviceList, ServiceListResponse.class);
            String path = appContext.getFilesDir().getAbsolutePath() + File.separator + "cache_services";
            try {
                SignalUtils.saveEncodedString(path, jsonText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshServerList();
    }

    public ServiceListResponse getServiceList() {
        return serviceList;
    }

    public void cacheServer(VpnServer server) {
        if (serverCache == null) {
            serverCache = new HashMap<>();
        }
        if (server != null) {
            String key = ServerSelector.getServerKey(server);
            // An existing entry for the same key is not replaced.
            if (!serverCache.containsKey(key)) {
                serverCache.put(key, server);
            }
        }
    }

    private void applyServiceList(ServiceListHolder holder) {
        // setServiceList already rebuilds the server list, so listeners are told after the new
        // servers are in place.
        setServiceList(holder.serviceList);
        notifyServerChanged();
    }

    public void clearServerCache() {
        if (serverCache != null) {
            serverCache.clear();
        }
    }

    public void loadAdServices() {
        AppStatReporter.logServerListStart(appContext);
        BackgroundTask task = new ServerListLoader();
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                ServiceListHolder holder = (ServiceListHolder) result;
                // Success is logged only for a non-null list, but the holder is applied either
                // way, so a null list replaces the stored one.
                if (holder.serviceList != null) {
                    AppStatReporter.logServerListSucc(appContext);
                }
                applyServiceList(holder);
            }

            @Override
            public void onError() {

            }
        });
        task.start();
    }

    public void refreshServerList() {
        updateServerList(ServerSelector.buildVpnServers(serviceList, SignalUtils.isDeviceFlagged(appContext)));
    }

    private ServiceListResponse fetchServicesFromAd() {
        JSONObject serviceJSONObject = AdConfigManager.getInstance().getServiceList();
        // A null or empty JSON object gives null instead of an empty response.
        return serviceJSONObject != null && serviceJSONObject.length() > 0 ? JsonUtil.fromJson(serviceJSONObject.toString(), ServiceListResponse.class) : null;
    }

    /**
     * Wraps the loader's result so it can travel through the task's Object result.
     */
    private class ServiceListHolder {
        public ServiceListResponse serviceList;
    }

    // Reads the cached service list first and falls back to the remote ad config.
    private class ServerListLoader extends BackgroundTask {
        @Override
        public Object doInBackground() {
            ServiceListHolder holder = new ServiceListHolder();
            try {
                // The local cache is read first; a successful parse is logged as a cache hit.
                String servicesStr = SignalUtils.readServicesCache(appContext);
                if (!TextUtils.isEmpty(servicesStr)) {
                    holder.serviceList = JsonUtil.fromJson(servicesStr, ServiceListResponse.class);
                    if (holder.serviceList != null) {
                        AppStatReporter.logServerCache(appContext);
                    }
                }

                // The ad config is consulted only when the cache is empty or could not be parsed.
                if (holder.serviceList == null) {
                    holder.serviceList = fetchServicesFromAd();
                    if (holder.serviceList != null) {
                        AppStatReporter.logServerFirebase(appContext);
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and the holder is still returned, possibly with a null
                // list.
                e.printStackTrace();
            }

            return holder;
        }
    }
}
