// Stand-in for the ad SDK, which is not served: the class is only a key for network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
