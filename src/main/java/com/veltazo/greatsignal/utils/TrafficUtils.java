/*
 * Formats byte counts or rates into unit strings from resources, and builds a traffic record for
 * the current date and device. formatTraffic divides the magnitude by 1024 at each step where it
 * exceeds 900 and picks the matching unit resource. createTrafficRecord stamps rx and tx totals
 * with DateUtil fields and the device id from SignalUtils.
 */
package com.veltazo.greatsignal.utils;

import android.content.Context;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.db.model.Traffics;

public class TrafficUtils {
    /**
     * 流量格式化
     *
     * @param traffic
     */
    public static String formatTraffic(Context context, long traffic, boolean isSpeed) {
        // Works on the absolute value and restores the sign when formatting. Since each step
        // divides only past 900, 950 bytes shows as 0.93 in the KB unit, not as 950 in the byte
        // unit.
        boolean negative = traffic < 0;
        float bytes = negative ? -traffic : traffic;
        int resId = isSpeed ? R.string.unit_speed_byte : R.string.unit_b;
        long unit = 1;
        if (bytes > 900.0F) {
            unit = 1024L;
            bytes /= 1024.0F;
            resId = isSpeed ? R.string.unit_speed_kb : R.string.unit_kb;
        }

        if (bytes > 900.0F) {
            unit = 1048576L;
            bytes /= 1024.0F;
            resId = isSpeed ? R.string.unit_speed_mb : R.string.unit_mb;
        }

        if (bytes > 900.0F) {
            unit = 1073741824L;
            bytes /= 1024.0F;
            resId = isSpeed ? R.string.unit_speed_gb : R.string.unit_gb;
        }

        if (bytes > 900.0F) {
            unit = 1099511627776L;
            bytes /= 1024.0F;
            resId = isSpeed ? R.string.unit_speed_tb : R.string.unit_tb;
        }

        if (bytes > 900.0F) {
            unit = 1125899906842624L;
            bytes /= 1024.0F;
            resId = isSpeed ? R.string.unit_speed_pb : R.string.unit_pb;
        }

        String resStr;
        // Scaled values take two decimals under 1, one under 10 and none from 10 up; plain bytes
        // and values of 100 or more always use none. E.g. 1536 bytes becomes 1.5, formatted as
        // "1.5".
        String value = unit != 1L && !(bytes >= 100.0F)
                ? (bytes < 1.0F ? "%.2f" : (bytes < 10.0F ? "%.1f" : "%.0f"))
                : "%.0f";


        value = String.format(value, negative ? -bytes : bytes);
        resStr = context.getResources().getString(resId);

        // The result has a leading space and a space between value and unit. String.format uses
        // the default locale, so some locales show a decimal comma.
        return String.format(" %s %s", value, resStr);
    }

    /**
     * Start counters are zeroed and the total is rx plus tx. Date fields come from DateUtil at
     * call time, and uuid comes from SignalUtils.getDeviceId, which creates and stores one on
     * first use.
     */
    public static Traffics createTrafficRecord(Context context, String netType, long rxTraffic, long txTraffic) {
        Traffics model = new Traffics();
        model.setDate(DateUtil.getCurrentDate());
        model.setRx_traffic(rxTraffic);
        model.setTx_traffic(txTraffic);
        model.setAll_traffic(rxTraffic + txTraffic);
        model.setStart_rx(0);
        model.setStart_tx(0);
        model.setNet_type(netType);
        model.setYear_month(DateUtil.getCurrentYearMonth());
        model.setYear(DateUtil.getCurrentYear());
        model.setUuid(SignalUtils.getDeviceId(context));
        return model;
    }
}
