/*
 * Decides whether ads may be personalized and builds ad requests to match. requestConsentUpdate
 * asks the consent SDK for the user's status and, for users in the EEA or at an unknown location,
 * either loads the ad from a stored choice or opens the consent form first. When the form closes,
 * the choice is saved both in a private SharedPreferences flag and in ConsentInformation, and then
 * the ad loads. buildAdRequest reads that flag on every load, so a choice saved by the form
 * affects every request built after it.
 */
package bravatro.enlargecorrectimage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

public class AdMobManager {

    /**
     * Used for the preferences, the consent lookups and the form builder, including inside
     * callbacks that arrive asynchronously.
     */
    private Context context;

    public AdMobManager(Context context){

        this.context = context;

    }

    // AdMob //////////////////////////////////////////////////////////////////////////////
    private final String publisherId = "YOUR_PUBLISHER_ID";
    /**
     * Kept as a field so the loaded callback can reach the form built in showConsentForm; each
     * call to showConsentForm replaces it.
     */
    private ConsentForm consentForm;

    public final String appId = "YOUR_ADMOB_APP_ID";
    private final String privacyPolicyUrl = "http://privacy.example/privacy_policy.html";
    private final boolean debugMode = false;
    /**
     * The preferences file and key hold a single boolean: the user's last form choice.
     */
    private final String prefsName = "DATA_AD";
    private final String prefKeyPersonalized = "KEY_AD_PERSONALIZED";

    /**
     * apply() writes to disk in the background, but isPersonalized sees the new value at once.
     */
    private void savePersonalized(boolean personalized) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(prefKeyPersonalized, personalized);
        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so a user who never chose counts as non-personalized.
     */
    private boolean isPersonalized() {
        SharedPreferences pref = getPreferences();
        return pref.getBoolean(prefKeyPersonalized, false);
    }

    /**
     * Personalization is decided per request: an EEA or unknown-location user with the flag false
     * gets the extras, and anyone else gets a plain request. For example, a user outside the EEA
     * gets a plain request even if the flag was never set.
     */
    public AdRequest buildAdRequest(){

        Bundle bundle;

        if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()
                && !isPersonalized()) {

            bundle = new Bundle();
            // The AdMob adapter reads "npa" = "1" as a request for non-personalized ads.
            bundle.putString("npa", "1");

            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();

        }else{

            return new AdRequest.Builder().build();

        }

    }

    /**
     * The view is shown for EEA or unknown-location users and hidden for others. adView may be
     * null, because loadAd skips it.
     */
    public void requestConsentUpdate(final View view, final AdView adView){

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // The location is only known once the update has come back, so it is checked here
                // rather than before the request.
                if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()){

                    // A stored choice, PERSONALIZED or NON_PERSONALIZED, loads the ad; UNKNOWN
                    // opens the form before an ad loads.
                    switch(consentStatus) {
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            loadAd(adView);
                            break;
                        default:
                            showConsentForm(adView);
                    }

                    // The view stays visible even when a stored choice skips the form.
                    view.setVisibility(View.VISIBLE);

                }else{

                    // outside the EEA, load ads without asking for consent
                    loadAd(adView);
                    view.setVisibility(View.GONE);

                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

                // The ad still loads; the request is non-personalized unless PERSONALIZED was stored
                Log.e("AdMobManager", "onFailedToUpdateConsentInfo:" + errorDescription);
                loadAd(adView);

            }
        });

    }

    public void showConsentForm(final AdView adView) {

        // If the constant fails to parse, privacyUrl stays null and is still passed to the
        // builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(privacyPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {

                        // consentForm is already assigned when this is called
                        consentForm.show();

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Any other status, such as UNKNOWN, saves nothing, so the ad loads with
                        // whatever flag was stored before.
                        switch(consentStatus) {
                            case PERSONALIZED:
                                savePersonalized(true);
                                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                                break;
                            case NON_PERSONALIZED:
                                savePersonalized(false);
                                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                break;
                            default:
                        }

                        // The ad loads whichever option was chosen; only the request's extras
                        // differ.
                        loadAd(adView);

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {

                        // On a form error only a log entry is written, and no ad is loaded from
                        // this path.
                        Log.e("AdMobManager", "onConsentFormError:" + errorDescription);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Loading is asynchronous; the form appears only when onConsentFormLoaded fires.
        consentForm.load();

    }

    /**
     * A null adView is ignored, not an error.
     */
    public void loadAd(AdView adView) {

        if(adView != null)
            adView.loadAd(buildAdRequest());

    }

}
