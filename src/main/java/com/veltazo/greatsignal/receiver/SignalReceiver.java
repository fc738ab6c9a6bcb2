/*
 * onReceive stores a forwarded referrer string, encoded, in a file named referrer under the app's
 * files directory. The static handleReferrer is a separate entry point: it parses a referrer as a
 * query string and stops if PreferenceStore holds no register info. Otherwise it starts an
 * InviteSender with the uid, utm_source and source values. onReceive only saves; it never calls
 * handleReferrer.
 */
package com.veltazo.greatsignal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltazo.greatsignal.net.check.InviteSender;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.io.File;
import java.util.Map;

public class SignalReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is passed on as read, even when the intent has none.
        String referrer = intent.getStringExtra("referrer");
        try{
            String ref_file = context.getFilesDir().getAbsolutePath() + File.separator + "referrer";
            SignalUtils.saveEncodedString(ref_file, referrer);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void handleReferrer(Context context, String referrer) throws Exception{
        Map<String, String> referrerMap = SignalUtils.parseQueryString(referrer);
        if (referrerMap != null) {
            // Until registration info exists, this returns without sending, and the referrer is
            // not kept here for a later call.
            if(PreferenceStore.getRegisterInfo(context) == null) return;
            try{
                String utm_source = referrerMap.get("utm_source");
                String source = referrerMap.get("source");
                String uid = referrerMap.get("uid");
                // Long.parseLong throws NumberFormatException for a missing or non-numeric uid,
                // for example uid=abc. The inner catch prints it, so the throws clause only passes
                // on failures from parsing the query string or reading the register info.
                new InviteSender(context, Long.parseLong(uid), utm_source, source).start();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
