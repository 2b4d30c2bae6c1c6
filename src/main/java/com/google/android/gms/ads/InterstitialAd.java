/*
 * Wraps a delegate of type ari and forwards every public method to it. The listener, ad unit id
 * and request are handed over through the delegate's overloaded a methods, and show() calls the
 * delegate's b(). The wrapper keeps no state beyond the delegate itself.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.reward.c;
import com.google.android.gms.ads.reward.d;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.aok;
import com.google.android.gms.internal.ads.ari;

public final class InterstitialAd {
    private final ari delegate;

    /**
     * The delegate is constructed before the null check, and a null context throws with the given
     * message.
     */
    public InterstitialAd(Context context) {
        this.delegate = new ari(context);
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    public final void show() {
        this.delegate.b();
    }

    /**
     * The listener always goes to the delegate as an AdListener. If it is also an aok it is
     * registered a second time through that overload, and a null listener clears that registration
     * too.
     */
    public final void setAdListener(AdListener adListener) {
        this.delegate.a(adListener);
        if(adListener != null && adListener instanceof aok) {
            this.delegate.a((aok)adListener);
        } else if(adListener == null) {
            this.delegate.a((aok)null);
        }

    }

    /**
     * adRequest must not be null, because its a() result is passed on.
     */
    public final void loadAd(AdRequest adRequest) {
        this.delegate.a(adRequest.a());
    }

    public final void a(c listener) {
        this.delegate.a(listener);
    }

    public final void a(d listener) {
        this.delegate.a(listener);
    }

    public final void setAdUnitId(String adUnitId) {
        this.delegate.a(adUnitId);
    }

    // always passes true, whatever the argument
    public final void a(boolean enabled) {
        this.delegate.a(true);
    }

    /**
     * Returns whatever Bundle the delegate gives back, without copying it here.
     */
    public final Bundle getAdMetadata() {
        return this.delegate.a();
    }

    /**
     * Unlike a(boolean), this passes the argument through unchanged.
     */
    public final void b(boolean enabled) {
        this.delegate.b(enabled);
    }
}
