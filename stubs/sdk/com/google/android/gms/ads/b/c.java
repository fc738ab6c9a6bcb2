// Stand-in for Google Mobile Ads' rewarded video listener, under the obfuscated names the project
// uses.
package com.google.android.gms.ads.b;

public interface c {

    /** Loaded. */
    void a();

    /** Opened. */
    void b();

    /** Video started. */
    void c();

    /** Closed. */
    void d();

    /** Rewarded with the item. */
    void a(a_2 rewardItem);

    /** Left the application. */
    void e();

    /** Failed to load, with the error code. */
    void a(int errorCode);
}
