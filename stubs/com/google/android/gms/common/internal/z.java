// Stand-in for the ad SDK's checks, which are not served.
package com.google.android.gms.common.internal;

public final class z {
    /** Returns reference, or throws NullPointerException with message when it is null. */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
