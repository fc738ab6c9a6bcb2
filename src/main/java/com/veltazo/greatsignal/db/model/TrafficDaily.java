/*
 * Holds one row of daily VPN traffic as parseDaily fills it: the date, that day's total traffic
 * and the uuid. The date is a long, unlike the int date in Traffics.
 */
package com.veltazo.greatsignal.db.model;

public class TrafficDaily {
    private long date;
    private long daily_total_traffic;
    private String uuid;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDaily_total_traffic() {
        return daily_total_traffic;
    }

    public void setDaily_total_traffic(long daily_total_traffic) {
        this.daily_total_traffic = daily_total_traffic;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
