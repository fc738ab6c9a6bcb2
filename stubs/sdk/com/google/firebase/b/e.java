// Stand-in for Firebase Remote Config's settings, under the obfuscated names the project uses: e
// is the settings, e.a_2 its builder (a() builds). The project sets no option.
package com.google.firebase.b;

public class e {

    public static class a_2 {

        public e a() {
            return new e();
        }
    }
}
