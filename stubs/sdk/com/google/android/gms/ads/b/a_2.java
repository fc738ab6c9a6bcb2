// Stand-in for Google Mobile Ads' reward item, under the obfuscated name the project uses: the type
// and amount of a reward.
package com.google.android.gms.ads.b;

public class a_2 {

    private final String type;
    private final int amount;

    public a_2(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
