package com.veltazo.greatsignal.db.model;

/**
 * One row of app_switch: a package and its status (0 = through the tunnel, 1 = kept out).
 */
public class AppSwitch {
    private String packagename;
    private int status;

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
