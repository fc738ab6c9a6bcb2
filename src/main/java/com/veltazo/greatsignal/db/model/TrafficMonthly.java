/*
 * Holds one monthly VPN traffic total as parseMonthly fills it: an int year_month key, the month's
 * total as a long, and the uuid. It has plain getters and setters with no validation.
 */
package com.veltazo.greatsignal.db.model;

public class TrafficMonthly {
    private int year_month;// 格式：年-月  ============
    private long month_total_traffic;
    private String uuid;

    public int getYear_month() {
        return year_month;
    }

    public void setYear_month(int year_month) {
        this.year_month = year_month;
    }

    public long getMonth_total_traffic() {
        return month_total_traffic;
    }

    public void setMonth_total_traffic(long month_total_traffic) {
        this.month_total_traffic = month_total_traffic;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
