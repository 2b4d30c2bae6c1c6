// Stand-in for the ad SDK's interstitial, which is not served. There is no ad server: it keeps
// what it is handed and never has an ad to show.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.c;
import com.google.android.gms.ads.reward.d;

public class ari {
    public final Context context;
    public AdListener adListener;
    public aok aokListener;
    public c cListener;
    public d dListener;
    public String adUnitId;
    public Bundle requestExtras;
    public Boolean flagA;
    public Boolean flagB;
    public final Bundle adMetadata = new Bundle();
    public int showCalls;

    public ari(Context context) {
        this.context = context;
    }

    public void a(AdListener listener) {
        adListener = listener;
    }

    public void a(aok listener) {
        aokListener = listener;
    }

    public void a(c listener) {
        cListener = listener;
    }

    public void a(d listener) {
        dListener = listener;
    }

    public void a(String unitId) {
        adUnitId = unitId;
    }

    /** Loads an ad for a request's network extras; none comes. */
    public void a(Bundle networkExtras) {
        requestExtras = networkExtras;
    }

    public void a(boolean enabled) {
        flagA = enabled;
    }

    /** The ad metadata: empty, as no ad loads. */
    public Bundle a() {
        return adMetadata;
    }

    /** Shows the ad, of which there is none. */
    public void b() {
        showCalls++;
    }

    public void b(boolean enabled) {
        flagB = enabled;
    }
}
