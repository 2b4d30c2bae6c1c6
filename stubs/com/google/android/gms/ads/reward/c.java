// Stand-in for the ad SDK, which is not served: a listener type that InterstitialAd hands on.
package com.google.android.gms.ads.reward;

public interface c {
}
