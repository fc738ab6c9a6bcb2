package com.veltazo.greatsignal.db.model;

/**
 * One row of yearly totals, filled from year, year_total_traffic_vpn and uuid, read by index in
 * that order.
 */
public class TrafficYear {
    private int year;
    private long total;
    private String uuid;

    public void setYear(int year) {
        this.year = year;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
