/*
 * Shows full-screen interstitial ads and banner ads. Each kind is switched on or off by a boolean
 * in its own private SharedPreferences file, and that boolean counts as true when it has never
 * been written. forOnCreate must run first, because it builds the interstitial, sets its unit id
 * from a string resource and starts the first load. After that, displayInterstitial either shows
 * the loaded ad or starts another load. BannerLoader uses none of that shared state and loads into
 * whichever AdView it is given.
 */
package best.vibsensorvibration.meter;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {


    Context _context;
    InterstitialAd mInterstitialAd;
    AdView mAdView;

    public Ads(Context context) {
        this._context = context;

    }

    /**
     * Must run before displayInterstitial or requestNewInterstitial, because mInterstitialAd is
     * only created here. Closing an ad immediately requests the next one, so an ad can be ready for
     * the following display.
     */
    public void forOnCreate() {
        mInterstitialAd = new InterstitialAd(_context);
        mInterstitialAd.setAdUnitId(_context.getString(R.string.intertitial));
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });


    }

    public void displayInterstitial() {

        // The flag is read again on every call, so a change to the stored value applies at the
        // next display without recreating this object.
        SharedPreferences sharedPreferences = _context.getSharedPreferences("HayYaNaheaaa", Context.MODE_PRIVATE);
        boolean interstitialsEnabled = sharedPreferences.getBoolean("value", true);


        if (interstitialsEnabled) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                // Nothing is shown during this call when no ad is loaded yet; the load started
                // here only serves a later call.
                requestNewInterstitial();
            }
        }
    }

    public void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }


    public void BannerLoader(AdView adView) {

        // This is a different preferences file from the interstitial flag, so banners and
        // interstitials are switched separately.
        SharedPreferences sharedPreferences = _context.getSharedPreferences("HayYaNaheb", Context.MODE_PRIVATE);
        boolean bannerEnabled = sharedPreferences.getBoolean("value", true);


        if (bannerEnabled) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
            adView.loadAd(adRequest);
        }
    }

}
