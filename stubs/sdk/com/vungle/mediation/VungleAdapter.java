// Stand-in for Vungle's Google Mobile Ads mediation adapter: only its class names the extras of a
// rewarded video request.
package com.vungle.mediation;

public class VungleAdapter {
}
