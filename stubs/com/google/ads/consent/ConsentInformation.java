// Stand-in for the consent SDK, which is not served. There is no ad or location server: the
// request cannot be located, so it counts as in the EEA or unknown unless a test says otherwise.
// The consent status is kept in preferences, across launches.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Whether the request is in the EEA or its location is unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return preferences.getBoolean("in_eea_or_unknown", true);
    }

    /** For tests only: the answer that isRequestLocationInEeaOrUnknown() gives. */
    public void setInEeaOrUnknown(boolean inEeaOrUnknown) {
        preferences.edit().putBoolean("in_eea_or_unknown", inEeaOrUnknown).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("status", status.name()).apply();
    }
}
