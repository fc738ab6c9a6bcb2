// Stand-in for Vungle's mediation extras builder: gives the (empty) extras Bundle of a request.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {

    public Bundle build() {
        return new Bundle();
    }
}
