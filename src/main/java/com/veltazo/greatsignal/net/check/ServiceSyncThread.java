/*
 * Runs one background pass that makes sure the device is registered with the backend, fetches the
 * server list for the device's country, and pings a sample of those servers. run() registers only
 * when no saved registration exists. It fetches the list only when a registration is available,
 * and otherwise pings the cached list held by VpnConnectionManager. fetchServerList always hands
 * its result, possibly null, to pingServers through its finally block. Ping results are copied
 * back onto the Server objects, the list is stored in VpnConnectionManager and stats are reported.
 * A static running flag makes start() do nothing while a pass is in progress, and a broadcast
 * marks the end of each pass.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class ServiceSyncThread extends Thread {
    private static final String tag = ServiceSyncThread.class.getSimpleName();
    private Context context;
    /**
     * Shared by all instances: set in start(), cleared near the end of run() and read by
     * isRunning().
     */
    private static volatile boolean running = false;
    /**
     * When true, fetchServerList also writes the manual refresh time, using the same success flag
     * as the regular refresh time.
     */
    private boolean recordManualRefresh = false;

    public ServiceSyncThread(Context context, boolean recordManualRefresh) {
        this.context = context;
        this.recordManualRefresh = recordManualRefresh;
    }

    /**
     * Starts the thread only when no pass is running; otherwise the call returns without starting,
     * and this instance's run() never executes.
     */
    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        LogUtil.debug(tag, "services thread start");
        // api主url
        String base_url = SignalUtils.getApiBaseUrl();
        // An empty configured base URL falls back to a fixed address.
        if (TextUtils.isEmpty(base_url)) {
            base_url = "https://203.0.113.1:8443/";
        }

        // register_device_info
        RegisterDeviceResponse register_info = PreferenceStore.getRegisterInfo(context);
        // A saved registration skips the whole branch below, including the check threads and the
        // register request.
        if (register_info != null) {
            // device info is exist
        } else {
            // Earlier check results are cleared before this pass records new ones; registerDevice
            // records "check_register" later in this branch.
            if (AppManager.peekInstance() != null) {
                AppManager.peekInstance().clearCheckResults();
            }

            // These check threads run alongside this one; run() does not wait for them before
            // fetching or pinging.
            new Check174Thread(context).start();

            // The IP API check starts only when no VPN is active.
            if (!SignalUtils.isVpnActive()) {
                new IpApiCheckThread(context).start();
            }

            // check register
            String register_url = AdConfigManager.getInstance().getRegisterUrl();
            if (TextUtils.isEmpty(register_url)) {
                register_url = "https://203.0.113.2/";
            }
            // registerDevice returns null on any failure, which sends the flow to the cached-list
            // ping below.
            register_info = registerDevice(register_url);
        }

        // check and filter
        if (register_info != null) {
            //check server list
            fetchServerList(base_url);
        } else {
            // With no registration the server list is not fetched; passing null makes pingServers
            // use the cached list.
            pingServers(null);
        }

        // running is cleared before the broadcast, so a receiver that calls isRunning() sees
        // false.
        running = false;
        sendFinishBroadcast();
        LogUtil.debug(tag, "services thread do end!");
    }

    /**
     * Posts the device and app fields as JSON to apiBaseURL + "v1/device/" and parses the reply. A
     * thrown exception or a null parse counts as failure. On success the reply is saved with
     * PreferenceStore, so later runs skip registration. A null parse with no exception is logged
     * with a RequestException, so the failure stat always gets an exception name. The result is
     * recorded as the "check_register" check and returned, null on failure.
     */
    private RegisterDeviceResponse registerDevice(String apiBaseURL) {
        boolean isRequestSuccess = false;
        Exception exception = null;
        RegisterDeviceResponse register_info = null;
        // Followed by exactly one of logActiveSucc or logActiveFail below, depending on
        // isRequestSuccess.
        AppStatReporter.logActiveStart(context);
        try {
            JSONObject postData = new JSONObject();
            postData.put("dev_id", SignalUtils.getDeviceId(context));
            postData.put("dev_model", DeviceInfo.getModel());
            postData.put("dev_manufacturer", DeviceInfo.getManufacturer());
            postData.put("dev_lang", DeviceInfo.getLanguage());
            postData.put("dev_os", DeviceInfo.getOsVersion());
            postData.put("dev_country", DeviceInfo.getCountry());
            postData.put("app_package", context.getPackageName());
            postData.put("app_ver_name", DeviceInfo.getVersionName(context));
            postData.put("app_ver_code", DeviceInfo.getVersionCode(context));
            String response = HttpClient.getInstance().postJson(apiBaseURL + "v1/device/",
                    SignalUtils.buildSignalHeaders(context), postData);
            register_info = SignalUtils.parseRegisterDeviceResponse(response);
            isRequestSuccess = register_info != null;
        } catch (Exception e) {
            exception = e;
        }
        if (isRequestSuccess) {
            LogUtil.debug(tag, "register success");
            // The stored form is whatever register_info.toString() produces; later runs read it
            // back through PreferenceStore.getRegisterInfo.
            PreferenceStore.saveRegisterInfo(context, register_info.toString());
            AppStatReporter.logActiveSucc(context);
        } else {
            LogUtil.debug(tag, "register failed");
            if (exception == null) {
                exception = new RequestException("\u8fd4\u56de\u9519\u8bef\u7684\u6570\u636e\u683c\u5f0f\uff01");
            }
            AppStatReporter.logActiveFail(context, -1, AppStatReporter.exceptionName(exception));
        }
        if (AppManager.peekInstance() != null) {
            AppManager.peekInstance().recordCheck(context, "check_register", isRequestSuccess);
        }
        return register_info;
    }

    private void fetchServerList(String apiBaseURL) {
        //get
        ServiceListResponse serviceResult = null;
        AppStatReporter.logServerApiStart(context);
        try {
            try {
                String servicesData = HttpClient.getInstance().get("" + apiBaseURL + "v1/server/" + "?country=" +
                                DeviceInfo.getCountry(),
                        SignalUtils.buildSignalHeaders(context));
                serviceResult = JsonUtil.fromJson(servicesData, ServiceListResponse.class);
                if (serviceResult != null) {
                    AppStatReporter.logServerApiSucc(context);
                    PreferenceStore.saveVpnRefreshTime(context, true, System.currentTimeMillis());
                    // The manual refresh time is written only when the thread was built with
                    // recordManualRefresh.
                    if (recordManualRefresh) {
                        PreferenceStore.saveVpnManualRefreshTime(context, true, System.currentTimeMillis());
                    }
                } else {
                    // A null parse is reported like malformed data, with the same exception
                    // message that registerDevice uses.
                    AppStatReporter.logServerApiFail(context, -1, AppStatReporter.exceptionName(
                            new RequestException("\u8fd4\u56de\u9519\u8bef\u7684\u6570\u636e\u683c\u5f0f\uff01")));
                    PreferenceStore.saveVpnRefreshTime(context, false, System.currentTimeMillis());
                    if (recordManualRefresh) {
                        PreferenceStore.saveVpnManualRefreshTime(context, false, System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                AppStatReporter.logServerApiFail(context, -1, AppStatReporter.exceptionName(e));
                PreferenceStore.saveVpnRefreshTime(context, false, System.currentTimeMillis());
                if (recordManualRefresh) {
                    PreferenceStore.saveVpnManualRefreshTime(context, false, System.currentTimeMillis());
                }
            }
        } finally {
            // check and filter
            pingServers(serviceResult);
        }
    }

    /**
     * Works on the given list or, when null, on the cached list from VpnConnectionManager. Pinging
     * needs a non-null config, a non-null server list and at least one non-null port list. Servers
     * are grouped by country, and pickServers chooses up to five per group. Each chosen server is
     * pinged on every configured port, and the results are written back onto the matching Server.
     * Returns true only when this whole sequence finishes without an exception.
     */
    private boolean pingServers(ServiceListResponse serviceResult) {
        boolean hasPingData = false;
        boolean isUseCacheList = false;
        if (serviceResult == null) {
            serviceResult = VpnConnectionManager.getInstance().getServiceList();
            isUseCacheList = true;
        }
        if (serviceResult != null && serviceResult.getConfig() != null && serviceResult.getServer() != null) {
            LogUtil.debug(tag, "ping");
            try {
                List<Integer> tcpPorts = serviceResult.getConfig().getTcp();
                List<Integer> udpPorts = serviceResult.getConfig().getUdp2();
                // With both port lists null, nothing is pinged, the cached list is left as is and
                // the method returns false.
                if (tcpPorts != null || udpPorts != null) {
                    AppStatReporter.logPingListStart(context);
                    // A missing port list pings no port of that kind.
                    int[] tcps = new int[tcpPorts == null ? 0 : tcpPorts.size()];
                    int[] udps = new int[udpPorts == null ? 0 : udpPorts.size()];
                    for (int i = 0; i < tcps.length; i++) {
                        tcps[i] = tcpPorts.get(i);
                    }
                    for (int i = 0; i < udps.length; i++) {
                        udps[i] = udpPorts.get(i);
                    }
                    List<Server> serviceList = serviceResult.getServer();
                    // Builds one list per country; a null country is a valid HashMap key, so such
                    // servers form their own group.
                    Map<String, List<Server>> countryServicesMap = new HashMap<>();
                    for (Server item : serviceList) {
                        String country = item.getCountry();
                        List<Server> cacheList;
                        if (countryServicesMap.containsKey(country)) {
                            cacheList = countryServicesMap.get(country);
                        } else {
                            cacheList = new ArrayList<>();
                        }
                        cacheList.add(item);
                        countryServicesMap.put(country, cacheList);
                    }
                    // HashMap key order is unspecified, so finalServiceList follows no fixed
                    // country order.
                    Set<String> countrySet = countryServicesMap.keySet();
                    List<Server> finalServiceList = new ArrayList<>();
                    for (String country : countrySet) {
                        List<Server> countryList = countryServicesMap.get(country);
                        List<Server> solidServers = pickServers(countryList);
                        if (solidServers != null && solidServers.size() > 0) {
                            finalServiceList.addAll(solidServers);
                        }
                    }
                    List<Ping> sendList = new ArrayList<>();
                    for (Server server : finalServiceList) {
                        sendList.add(new Ping(server.getIp(), server.getObs_key(), udps, tcps));
                    }
                    // After this call the code reads the results from each Ping's udps and tcps
                    // entries.
                    SignalHelper.getInstance().testPing(sendList, 3);
                    // Results go to the first server in the full list with the same IP; servers
                    // that were not picked are left untouched.
                    for (Ping item : sendList) {
                        for (Server check : serviceList) {
                            if (TextUtils.equals(item.ip, check.getIp())) {
                                check.setUdps(item.udps);
                                check.setTcps(item.tcps);
                                break;
                            }
                        }
                    }
                    // The list is stored only after the results are copied in, so the cached list
                    // carries this pass's ping data.
                    VpnConnectionManager.getInstance().setServiceList(serviceResult);
                    // Success needs at least one picked server to answer on a UDP port; TCP
                    // results do not count here. A failure on the cached list is also logged with
                    // logApiPingFailed.
                    if (hasReachableUdpPort(sendList)) {
                        AppStatReporter.logPingListSucc(context);
                        PreferenceStore.savePingSuccTime(context);
                    } else {
                        AppStatReporter.logPingListFail(context);
                        if (isUseCacheList) {
                            AppStatReporter.logApiPingFailed(context);
                        }
                    }
                    reportPingProgress(sendList);
                    hasPingData = true;
                }
            } catch (Exception e) {
                AppStatReporter.logPingListFail(context);
            }
        }
        return hasPingData;
    }

    /**
     * Caps each country at five servers. A null or empty list gives null, and five or fewer are
     * returned as they are. Above five, running servers come first: five or more running gives a
     * random five of them. One to four running gives all of them plus random others up to five;
     * for example, 8 servers with 2 running give the 2 plus 3 random ones. The result may be the
     * caller's own list or a fixed-size Arrays.asList view, so callers should not add to it.
     */
    private List<Server> pickServers(List<Server> serverList) {
        List<Server> solidServers = serverList;
        if (solidServers == null || solidServers.size() == 0) {
            solidServers = null;
        } else if (solidServers.size() > 5) {
            List<Server> offenServers = new ArrayList<>();
            List<Server> randomServers = new ArrayList<>();
            for (Server server : solidServers) {
                if (server.is_running()) {
                    offenServers.add(server);
                } else {
                    randomServers.add(server);
                }
            }
            if (offenServers.size() > 0) {
                int offenLength = offenServers.size();
                if (offenLength >= 5) {
                    Server[] tempServer = randomSample(offenServers, 5);
                    if (tempServer == null) {
                        solidServers = null;
                    } else {
                        solidServers = Arrays.asList(tempServer);
                    }
                } else {
                    int randomTestNum = 5 - offenLength;
                    Server[] tempServer = randomSample(randomServers, randomTestNum);
                    if (tempServer != null) {
                        solidServers = new ArrayList<>();
                        solidServers.addAll(offenServers);
                        solidServers.addAll(Arrays.asList(tempServer));
                    } else {
                        solidServers = offenServers;
                    }
                }
            } else {
                if (randomServers.size() == 0) {
                    solidServers = null;
                } else if (randomServers.size() >= 5) {
                    Server[] tempServer = randomSample(randomServers, 5);
                    if (tempServer == null) {
                        solidServers = null;
                    } else {
                        solidServers = Arrays.asList(tempServer);
                    }
                } else {
                    solidServers = randomServers;
                }
            }
        }
        return solidServers;
    }

    /**
     * Draws num distinct elements without replacement, like a partial Fisher–Yates shuffle.
     * Returns null for a null or empty list. When num is at least the size, it returns every
     * element in list order. Each draw picks an index among the live slots, moves the last live
     * element into that slot and shrinks the live range. For example, with [A,B,C,D] and num 2,
     * index 1 takes B, and the live slots become [A,D,C] for the next draw.
     */
    private Server[] randomSample(List<Server> lData, int num) {
        Server[] rs = null;
        if (lData != null && lData.size() > 0) {
            int virtualLen = lData.size();
            num = virtualLen < num ? virtualLen : num;
            if (num == virtualLen) {
                rs = lData.toArray(new Server[virtualLen]);
            } else {
                // Swaps happen in this copy, so the caller's list keeps its order.
                Server[] arData = new Server[virtualLen];// check data
                for (int i = 0; i < virtualLen; i++) {
                    arData[i] = lData.get(i);
                }
                Server removeElem;
                rs = new Server[num];
                Random rd = new Random();
                for (int i = 0; i < rs.length; i++) {
                    // The remainder lies strictly between -virtualLen and virtualLen, so its
                    // absolute value is always a valid live index.
                    int index = Math.abs(rd.nextInt() % virtualLen);
                    /*
                     * 存放随机取到的元素
                     */
                    rs[i] = arData[index];
                    /*
                     * 用数组中最后一个元素替换被取到的元素，并对虚拟数组的大小进行减一操作
                     */
                    removeElem = arData[--virtualLen];
                    arData[index] = removeElem;
                }
            }
        }
        return rs;
    }

    // By UDP port detection (Ping)
    private boolean hasReachableUdpPort(List<Ping> sendList) {
        // Stops at the first UDP port whose ping is above zero; a ping of zero or below counts as
        // no answer, and a null or empty list gives false.
        boolean hasUdpPort = false;
        if (sendList != null && sendList.size() > 0) {
            for (Ping item : sendList) {
                for (Ping.Port itemPort : item.udps) {
                    if (itemPort.ping > 0) {
                        hasUdpPort = true;
                        break;
                    }
                }
                if (hasUdpPort) {
                    break;
                }
            }
        }
        return hasUdpPort;
    }

    /**
     * Reports the truncated percentage of pinged servers with a reachable UDP port; for example, 7
     * of 9 gives 77.7 and reports 77. An empty list reports nothing, which also avoids dividing by
     * zero.
     */
    private void reportPingProgress(List<Ping> sendList) {
        if (sendList != null && sendList.size() > 0) {
            int total = sendList.size();
            int activeServer = 0;
            for (Ping item : sendList) {
                activeServer = isReachable(item) ? activeServer + 1 : activeServer;
            }
            float rateServer = activeServer * 1.0f / (total * 1.0f);
            float rateServerPercent = rateServer * 100.0f;
            int rateServerResult = (int) rateServerPercent;
            AppStatReporter.logPingServicesPercentage(context, rateServerResult);
        }
    }

    /**
     * Applies the same UDP-only rule as hasReachableUdpPort, to a single Ping.
     */
    private boolean isReachable(Ping item) {
        boolean isReachable = false;
        for (Ping.Port itemPort : item.udps) {
            if (itemPort.ping > 0) {
                isReachable = true;
                break;
            }
        }
        return isReachable;
    }

    private void sendFinishBroadcast() {
        // The broadcast action is this class's fully qualified name, so receivers must register
        // for that exact string.
        Intent intent = new Intent(ServiceSyncThread.class.getName());
        context.sendBroadcast(intent);
    }

    public static boolean isRunning() {
        return running;
    }
}
