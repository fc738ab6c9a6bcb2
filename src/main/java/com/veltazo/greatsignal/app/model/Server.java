/*
 * Describes one server as plain data: an address, country, area, load, a key string, two flags,
 * and lists of TCP and UDP ports of type Ping.Port. Each field has a plain getter and setter, and
 * toString renders the whole object as JSON through JsonUtil with Server.class.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.lib.model.Ping;

import java.util.List;

public class Server {
    private String ip;
    private String country;
    private String area;

    private int load;
    private String obs_key;

    private boolean is_bt;
    private boolean is_vip;

    /**
     * Getters return these list objects themselves and setters store the caller's lists, so a
     * change made through either side is seen by the other.
     */
    private List<Ping.Port> tcps;
    private List<Ping.Port> udps;

    /**
     * Starts true, so a Server counts as running until setIs_running(false) is called.
     */
    private boolean is_running = true;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getObs_key() {
        return obs_key;
    }

    public void setObs_key(String obs_key) {
        this.obs_key = obs_key;
    }

    public boolean is_bt() {
        return is_bt;
    }

    public void setIs_bt(boolean is_bt) {
        this.is_bt = is_bt;
    }

    public boolean is_vip() {
        return is_vip;
    }

    public void setIs_vip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    public boolean is_running() {
        return is_running;
    }

    public void setIs_running(boolean is_running) {
        this.is_running = is_running;
    }

    public List<Ping.Port> getTcps() {
        return tcps;
    }

    public void setTcps(List<Ping.Port> tcps) {
        this.tcps = tcps;
    }

    public List<Ping.Port> getUdps() {
        return udps;
    }

    public void setUdps(List<Ping.Port> udps) {
        this.udps = udps;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this, Server.class);
    }
}
