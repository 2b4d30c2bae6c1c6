// Stand-in for the ad SDK, which is not served: a request that only carries network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private final Bundle networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
    }

    /** The network extras, each kept under its adapter's class name. */
    public Bundle a() {
        return networkExtras;
    }

    public static final class Builder {
        private final Bundle networkExtras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
