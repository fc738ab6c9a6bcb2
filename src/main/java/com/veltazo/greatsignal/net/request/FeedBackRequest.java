/*
 * Holds a feedback submission made of device identity fields, app identity fields, and the user's
 * network, email, comment and selected issues. Each getter and setter reads or stores its field
 * directly, with no checks or conversion. toString comes from BaseRequest, which passes the
 * object's runtime class to JsonUtil to produce JSON.
 */
package com.veltazo.greatsignal.net.request;

import java.util.List;

public class FeedBackRequest extends BaseRequest {
    // device
    private String dev_id;
    private String dev_model;
    private String dev_manufacturer;
    private String dev_lang;
    private String dev_os;
    /**
     * dev_imsi and dev_imei stay null unless set.
     */
    private String dev_imsi;
    private String dev_imei;
    private String dev_country;

    // app
    private String app_package;
    private String app_ver_name;
    /**
     * Unlike the string fields, this is an int and defaults to 0 when never set.
     */
    private int app_ver_code;

    // data
    private String user_network;
    private String user_email;
    private String comment;
    /**
     * setIssues keeps the caller's list by reference and getIssues returns that same list, so
     * later changes to it show up here.
     */
    private List<String> issues;

    public String getDev_id() {
        return dev_id;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public String getDev_model() {
        return dev_model;
    }

    public void setDev_model(String dev_model) {
        this.dev_model = dev_model;
    }

    public String getDev_manufacturer() {
        return dev_manufacturer;
    }

    public void setDev_manufacturer(String dev_manufacturer) {
        this.dev_manufacturer = dev_manufacturer;
    }

    public String getDev_lang() {
        return dev_lang;
    }

    public void setDev_lang(String dev_lang) {
        this.dev_lang = dev_lang;
    }

    public String getDev_os() {
        return dev_os;
    }

    public void setDev_os(String dev_os) {
        this.dev_os = dev_os;
    }

    public String getDev_imsi() {
        return dev_imsi;
    }

    public void setDev_imsi(String dev_imsi) {
        this.dev_imsi = dev_imsi;
    }

    public String getDev_imei() {
        return dev_imei;
    }

    public void setDev_imei(String dev_imei) {
        this.dev_imei = dev_imei;
    }

    public String getDev_country() {
        return dev_country;
    }

    public void setDev_country(String dev_country) {
        this.dev_country = dev_country;
    }

    public String getApp_package() {
        return app_package;
    }

    public void setApp_package(String app_package) {
        this.app_package = app_package;
    }

    public String getApp_ver_name() {
        return app_ver_name;
    }

    public void setApp_ver_name(String app_ver_name) {
        this.app_ver_name = app_ver_name;
    }

    public int getApp_ver_code() {
        return app_ver_code;
    }

    public void setApp_ver_code(int app_ver_code) {
        this.app_ver_code = app_ver_code;
    }

    public String getUser_network() {
        return user_network;
    }

    public void setUser_network(String user_network) {
        this.user_network = user_network;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<String> getIssues() {
        return issues;
    }

    public void setIssues(List<String> issues) {
        this.issues = issues;
    }
}
