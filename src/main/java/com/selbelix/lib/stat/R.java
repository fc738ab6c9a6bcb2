package com.selbelix.lib.stat;

public final class R {

    public static final class integer {
        public static final int google_play_services_version = 0x7f0c0006;
    }

    public static final class string {
        public static final int app_name = 0x7f080046;
        public static final int common_google_play_services_unknown_issue = 0x7f08001b;
    }

    public static final class id {
        public static final int crash_reporting_present = 0x7f0f0004;
    }
}
