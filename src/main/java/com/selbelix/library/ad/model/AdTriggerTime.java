package com.selbelix.library.ad.model;

/**
 * The ad_trigger_time values: seconds between two shows of a slot, except vpn_conn_succ (a count
 * of connections), go_to_play (a star rating) and min_limit_conn_succ (a count of connections).
 */
public class AdTriggerTime {
    private int start_app;
    private int vpn_conn_succ;
    private int vpn_disconnect;
    private int exit_app;
    private int back_app;
    private int screen_on;
    private int home_ad;
    private int go_to_play;
    private int rate_us_succ;
    private int min_limit_conn_succ;
    private int vpn_disconnect_succ;

    public int getStart_app() {
        return start_app;
    }

    public void setStart_app(int start_app) {
        this.start_app = start_app;
    }

    public int getVpn_conn_succ() {
        return vpn_conn_succ;
    }

    public void setVpn_conn_succ(int vpn_conn_succ) {
        this.vpn_conn_succ = vpn_conn_succ;
    }

    public int getVpn_disconnect() {
        return vpn_disconnect;
    }

    public void setVpn_disconnect(int vpn_disconnect) {
        this.vpn_disconnect = vpn_disconnect;
    }

    public void setExit_app(int exit_app) {
        this.exit_app = exit_app;
    }

    public int getBack_app() {
        return back_app;
    }

    public void setBack_app(int back_app) {
        this.back_app = back_app;
    }

    public int getScreen_on() {
        return screen_on;
    }

    public void setScreen_on(int screen_on) {
        this.screen_on = screen_on;
    }

    public int getHome_ad() {
        return home_ad;
    }

    public void setHome_ad(int home_ad) {
        this.home_ad = home_ad;
    }

    public int getGo_to_play() {
        return go_to_play;
    }

    public void setGo_to_play(int go_to_play) {
        this.go_to_play = go_to_play;
    }

    public void setRate_us_succ(int rate_us_succ) {
        this.rate_us_succ = rate_us_succ;
    }

    public int getMin_limit_conn_succ() {
        return min_limit_conn_succ;
    }

    public void setMin_limit_conn_succ(int min_limit_conn_succ) {
        this.min_limit_conn_succ = min_limit_conn_succ;
    }

    public int getVpn_disconnect_succ() {
        return vpn_disconnect_succ;
    }

    public void setVpn_disconnect_succ(int vpn_disconnect_succ) {
        this.vpn_disconnect_succ = vpn_disconnect_succ;
    }
}
