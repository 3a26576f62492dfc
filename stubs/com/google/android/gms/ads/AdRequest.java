// Stand-in for the ad service's request (see README). No ad is ever served: every load is
// answered with ERROR_CODE_NO_FILL on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    void answerNoFill(String adUnit, final AdListener listener) {
        Log.i("Ads", "No fill: " + adUnit);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
