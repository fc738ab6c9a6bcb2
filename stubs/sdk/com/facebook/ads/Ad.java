// Stand-in for Facebook Audience Network's Ad: the type every ad of the network is passed on as.
package com.facebook.ads;

public interface Ad {
}
