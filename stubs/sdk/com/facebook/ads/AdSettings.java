// Stand-in for Facebook Audience Network's AdSettings. The stand-in ads serve every device alike,
// so a test device changes nothing.
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
