// Stand-in for the ad SDK, which is not served: the listener type that InterstitialAd takes.
package com.google.android.gms.ads;

public abstract class AdListener {
}
