package com.veltazo.greatsignal.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URI constants for the provider. The "signal" authority must match the one used in the provider's
 * UriMatcher.
 */
public class GreatSignalContract {

    public static final Uri BASE_URI = Uri.parse("content://signal");

    /**
     * BaseColumns supplies _id, the column the provider's id URIs filter on. The monthly, daily
     * and yearly URIs map to views that only query accepts.
     */
    public static final class TrafficVpnColumns implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(BASE_URI, "traffic_statistics_vpn");

        public static final Uri MONTHLY_URI =
                Uri.withAppendedPath(BASE_URI, "view_traffic_monthly_vpn");

        public static final Uri DAILY_URI =
                Uri.withAppendedPath(BASE_URI, "view_traffic_daily_vpn");

        public static final Uri YEARLY_URI =
                Uri.withAppendedPath(BASE_URI, "view_traffic_year_vpn");
    }


    public static final class AppSwitchColumns implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(BASE_URI, "app_switch");
    }

    public static final class InviteColumns implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(BASE_URI, "invite");
    }
}
