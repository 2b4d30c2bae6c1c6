// Stand-in for the consent SDK, which is not served: only what this app calls.
package com.google.ads.consent;

public interface ConsentFormListener {
    /** The form has loaded. */
    void a();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
