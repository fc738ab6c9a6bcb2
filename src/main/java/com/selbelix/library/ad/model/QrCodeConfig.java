package com.selbelix.library.ad.model;

import java.util.List;

/**
 * The qr_code list of the remote config.
 */
public class QrCodeConfig {
    private List<String> urls;

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
