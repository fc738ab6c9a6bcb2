/*
 * Receives a broadcast carrying a referrer string and parses it as a query string. It rebroadcasts
 * the raw string under the SignalReceiver action only when the utm_source, source and uid keys are
 * all present. Any exception thrown while parsing or sending is printed and swallowed, so the
 * receiver itself never fails.
 */
package com.veltazo.greatsignal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltazo.greatsignal.utils.SignalUtils;

import java.util.Map;

public class GoogleReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            String referrer = intent.getStringExtra("referrer");
            Map<String, String> referrerMap = SignalUtils.parseQueryString(referrer);
            // A null map is skipped, and nothing is forwarded.
            if (referrerMap != null) {
                if(referrerMap.containsKey("utm_source")
                        && referrerMap.containsKey("source")
                        && referrerMap.containsKey("uid")){
                    // The forwarded intent has only an action and the raw referrer extra, with no
                    // component or package set, so it goes out as an implicit broadcast.
                    Intent it = new Intent("com.veltazo.greatsignal.receiver.SignalReceiver");
                    it.putExtra("referrer", referrer);
                    context.sendBroadcast(it);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
