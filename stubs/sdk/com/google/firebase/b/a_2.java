// Stand-in for Firebase Remote Config, under the obfuscated names the project uses: a() gives the
// instance, a(e) takes the settings, a(int) the defaults XML, a(long) fetches, b() activates,
// a(String) reads a value. It serves the defaults XML (<defaultsMap><entry><key/><value/></entry>
// ...). There is no server: a fetch completes successfully with nothing new, so the values stay
// the defaults. A key without a value reads as "".
package com.google.firebase.b;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.b.b;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private static a_2 instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(e settings) {
    }

    /**
     * Reads the defaults from the XML resource of the running application.
     */
    public void a(int xmlId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlId);
        try {
            values.clear();
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) values.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the remote config defaults XML", e);
        } finally {
            parser.close();
        }
    }

    public b a(long cacheExpirationSeconds) {
        return new b(true);
    }

    /**
     * Nothing is ever fetched, so there is nothing to activate.
     */
    public boolean b() {
        return false;
    }

    public String a(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }
}
