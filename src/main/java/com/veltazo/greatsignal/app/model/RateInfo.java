/*
 * Records whether and how the user rated, with star values 1 to 5 and the current and last version
 * codes, printed as JSON.
 */
package com.veltazo.greatsignal.app.model;

import com.veltazo.greatsignal.utils.JsonUtil;

public class RateInfo {
    public static final int RATE_STAR_1 = 1;
    public static final int RATE_STAR_2 = 2;
    public static final int RATE_STAR_3 = 3;
    public static final int RATE_STAR_4 = 4;
    public static final int RATE_STAR_5 = 5;
    public static final int RATE_STAR_NON = -1;
    public static final long RATE_STAR_DATE = -1;

    /**
     * A fresh record reads as not rated: had_rate is false and rate_star starts at RATE_STAR_NON
     * (-1).
     */
    public boolean had_rate = false;
    public int rate_star = RATE_STAR_NON;
    public long rate_date;
    public int version_now;
    public int version_last;

    @Override
    public String toString() {
        return JsonUtil.toJson(this, getClass());
    }
}
