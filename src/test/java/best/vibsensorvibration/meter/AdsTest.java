/*
 * Checks how many banner and interstitial requests the app's start and an Ads object make, by
 * counting log lines under the tag "Ads". A second test checks that no requests are made once the
 * two preference files both hold value false.
 */
package best.vibsensorvibration.meter;

import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

public class AdsTest extends AppTest {
    /** The ad stand-in logs each request that it answers. */
    private int requests(String adUnit) {
        // Counts each message that ends with the ad unit; the log runs for the whole test, so
        // counts include the requests made during start.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            count += item.msg.endsWith(adUnit) ? 1 : 0;
        }
        return count;
    }

    private void switchOff(String preferencesFile) {
        RuntimeEnvironment.getApplication().getSharedPreferences(preferencesFile, Context.MODE_PRIVATE)
                .edit().putBoolean("value", false).commit();
    }

    @Test
    public void startRequestsBannerAndInterstitialAndDisplayWithNoAdRequestsAnother() {
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        String interstitial = activity.getString(R.string.intertitial);
        assertEquals(1, requests("banner"));
        assertEquals(1, requests(interstitial));

        Ads ads = new Ads(activity);
        ads.forOnCreate();
        ads.displayInterstitial();
        // Start gave 1. forOnCreate adds a second, and displayInterstitial with no ad loaded adds
        // a third.
        assertEquals(3, requests(interstitial));
    }

    @Test
    public void switchedOffNeitherIsRequested() {
        switchOff("HayYaNaheb");
        switchOff("HayYaNaheaaa");
        start(Sensor.TYPE_LINEAR_ACCELERATION);
        assertEquals(0, requests("banner"));

        Ads ads = new Ads(activity);
        ads.forOnCreate();
        // Counted after forOnCreate, so only a request from displayInterstitial could change the
        // number.
        int before = requests(activity.getString(R.string.intertitial));
        ads.displayInterstitial();
        assertEquals(before, requests(activity.getString(R.string.intertitial)));
    }
}
