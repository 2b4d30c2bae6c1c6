/*
 * Checks how MainActivity's ad setup follows the consent state, and how InterstitialAd passes its
 * calls on. With unknown consent, a launch shows the consent form and loads no ad. A stored
 * status, or being outside the EEA, skips the form and loads the 300x250 ad with or without the
 * "npa" extra. The form's answer is written to shared preferences and sets that extra. The helpers
 * work as one chain: launched gives a settled activity, openForm and choose drive the latest
 * dialog, and npa reads the extras of the request the AdView last loaded.
 */
package bravatro.enlargecorrectimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.c;
import com.google.android.gms.ads.reward.d;
import com.google.android.gms.internal.ads.aok;
import com.google.android.gms.internal.ads.ari;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class AdMobManagerTest extends Phone {

    /**
     * Permissions are granted up front so settle can wait out the splash and background loading;
     * callers get an activity whose ad request, if any, is already made.
     */
    private static MainActivity launched() throws Exception {
        MainActivity activity = launch(new Intent(), true);
        settle(activity);
        return activity;
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed or answered form reads as null;
     * choose relies on a form being open.
     */
    private static AlertDialog openForm() {
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return form != null && form.isShowing() ? form : null;
    }

    /** Taps one of the open consent form's choices. */
    private static void choose(int button) {
        openForm().getButton(button).performClick();
        // Runs what the click posted to the main looper, such as the dialog's dismissal, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The request's npa extra for the AdMob adapter, "none" without extras, or null before any ad. */
    private static String npa(MainActivity activity) {
        AdRequest request = ((AdView) activity.findViewById(R.id.adViewAdMob300x250)).loadedRequest;
        // The extras bundle is keyed by the AdMob adapter's class name: no request gives null, a
        // request without that bundle gives "none", otherwise the "npa" string such as "1".
        Bundle extras = request == null ? null : request.a().getBundle(AdMobAdapter.class.getName());
        return request == null ? null : extras == null ? "none" : extras.getString("npa");
    }

    private static boolean storedPersonalized() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA_AD", Context.MODE_PRIVATE).getBoolean("KEY_AD_PERSONALIZED", false);
    }

    @Test
    public void launchAsksForConsentUnlessPersonalizedOrOutsideTheEea() throws Exception {
        // ConsentInformation is one instance for the application, so each status set below carries
        // into the next launch in this test.
        ConsentInformation consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        MainActivity unknown = launched();
        assertTrue(shown(unknown, R.id.txt_changeGDPR));
        assertNull(npa(unknown));
        // Dismissed so that the next openForm call can only find a form opened by a later launch.
        openForm().dismiss();
        // Either stored status skips the form, and both load with npa "1"; the next test shows
        // that only the form's positive answer, kept in shared preferences, drops the extra.
        for (ConsentStatus status : new ConsentStatus[] {ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED}) {
            consent.setConsentStatus(status);
            MainActivity chosen = launched();
            assertNull(openForm());
            assertEquals("1", npa(chosen));
        }

        // Outside the EEA there is no form, the GDPR link is hidden and the request carries no
        // adapter extras at all.
        consent.setInEeaOrUnknown(false);
        MainActivity outside = launched();
        assertNull(openForm());
        assertFalse(shown(outside, R.id.txt_changeGDPR));
        assertEquals("none", npa(outside));
    }

    @Test
    public void consentChoiceIsSavedAndDecidesTheRequestsExtras() throws Exception {
        MainActivity activity = launched();
        // The negative answer stores false and the ad is requested with npa "1".
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(storedPersonalized());
        assertEquals("1", npa(activity));

        // onClickGDPR reopens the form on the same activity. The positive answer stores true and
        // reloads without extras, and a later launch asks nothing.
        activity.onClickGDPR(null);
        choose(AlertDialog.BUTTON_POSITIVE);
        assertTrue(storedPersonalized());
        assertEquals("none", npa(activity));
        launched();
        assertNull(openForm());
    }

    @Test
    public void interstitialRefusesANullContextAndHandsEachCallToItsDelegate() throws Exception {
        try {
            new InterstitialAd(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Context cannot be null", e.getMessage());
        }
        InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication());
        // The private "delegate" field is read by reflection so the test can see what each public
        // call handed on.
        Field field = InterstitialAd.class.getDeclaredField("delegate");
        field.setAccessible(true);
        ari delegate = (ari) field.get(ad);

        // After BothListener and then a plain AdListener are set, the plain one replaces
        // adListener but aokListener still holds BothListener; only setting null clears both.
        class BothListener extends AdListener implements aok {
        }
        BothListener both = new BothListener();
        ad.setAdListener(both);
        AdListener plain = new AdListener() {
        };
        ad.setAdListener(plain);
        assertSame(plain, delegate.adListener);
        assertSame(both, delegate.aokListener);
        ad.setAdListener(null);
        assertTrue(delegate.adListener == null && delegate.aokListener == null);

        c rewardC = new c() {
        };
        d rewardD = new d() {
        };
        ad.a(rewardC);
        ad.a(rewardD);
        ad.setAdUnitId("unit");
        // Built by AdMobManager so that its extras object can be compared by identity with what
        // the delegate received.
        AdRequest request = new AdMobManager(RuntimeEnvironment.getApplication()).buildAdRequest();
        ad.loadAd(request);
        ad.show();
        ad.a(false);
        ad.b(false);
        assertSame(rewardC, delegate.cListener);
        assertSame(rewardD, delegate.dListener);
        // Joined into one string so a single assertion covers the unit id, the count of show calls
        // and both flags.
        assertEquals("unit 1 true false", delegate.adUnitId + " " + delegate.showCalls + " " + delegate.flagA + " " + delegate.flagB);
        assertSame(request.a(), delegate.requestExtras);
        // getAdMetadata hands back the delegate's own object.
        assertSame(delegate.adMetadata, ad.getAdMetadata());
    }
}
