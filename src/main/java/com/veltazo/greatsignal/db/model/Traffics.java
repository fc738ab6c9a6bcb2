/*
 * Mirrors one row of the VPN traffic table: date keys at day, month and year level, received, sent
 * and total byte counters, start baselines, network type and uuid. insertTraffic writes every
 * field except _id. parseTraffics fills every field except start_rx and start_tx, so those two
 * stay 0 on objects read back from a query.
 */
package com.veltazo.greatsignal.db.model;

public class Traffics {
    /**
     * Read back as a string from column 0; insertTraffic does not write it.
     */
    private String _id;
    private int date;// 格式：年-月-日  ============
    private long rx_traffic;// 下载流量
    private long tx_traffic;// 上传流量
    /**
     * Nothing here keeps all_traffic equal to rx_traffic plus tx_traffic; whoever builds the
     * object must set it.
     */
    private long all_traffic;// 总流量(下载+上传流量)
    private long start_rx;// 开始统计下载流量
    private long start_tx;// 开始统计上传流量
    private String net_type;// 网络类型(wifi,mobile等)
    private int year_month;// 格式：年-月  ============
    private int year;// 格式：年  ============
    private String uuid;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public long getRx_traffic() {
        return rx_traffic;
    }

    public void setRx_traffic(long rx_traffic) {
        this.rx_traffic = rx_traffic;
    }

    public long getTx_traffic() {
        return tx_traffic;
    }

    public void setTx_traffic(long tx_traffic) {
        this.tx_traffic = tx_traffic;
    }

    public long getAll_traffic() {
        return all_traffic;
    }

    public void setAll_traffic(long all_traffic) {
        this.all_traffic = all_traffic;
    }

    public long getStart_rx() {
        return start_rx;
    }

    public void setStart_rx(long start_rx) {
        this.start_rx = start_rx;
    }

    public long getStart_tx() {
        return start_tx;
    }

    public void setStart_tx(long start_tx) {
        this.start_tx = start_tx;
    }

    public String getNet_type() {
        return net_type;
    }

    public void setNet_type(String net_type) {
        this.net_type = net_type;
    }

    public int getYear_month() {
        return year_month;
    }

    public void setYear_month(int year_month) {
        this.year_month = year_month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
