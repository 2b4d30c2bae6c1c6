// Stand-in for the ad SDK, which is not served: a listener type that InterstitialAd registers.
package com.google.android.gms.internal.ads;

public interface aok {
}
