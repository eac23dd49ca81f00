// Stand-in for Google's Mobile Ads SDK.
// An id in AdMob's form loads an ad; showing it is a plain dialog whose "Watch" earns the reward.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
  private FullScreenContentCallback callback = new FullScreenContentCallback() {};

  /**
   * The context and request are ignored, and only the id's form decides the outcome, unlike the
   * SDK, which fetches an ad over the network.
   */
  public static void load(Context context, String adUnitId, AdRequest request,
      RewardedInterstitialAdLoadCallback loadCallback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
        loadCallback.onAdLoaded(new RewardedInterstitialAd());
      } else {
        loadCallback.onAdFailedToLoad(new LoadAdError("No ad for ad unit id " + adUnitId));
      }
    });
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    if (activity.isFinishing()) {
      callback.onAdFailedToShowFullScreenContent(new AdError("The activity is finishing."));
      return;
    }
    new AlertDialog.Builder(activity)
        .setMessage("Ad")
        .setPositiveButton("Watch", (dialog, which) -> listener.onUserEarnedReward(new RewardItem() {
          public int getAmount() {
            return 1;
          }

          public String getType() {
            return "reward";
          }
        }))
        .setNegativeButton("Close", null)
        .setOnDismissListener(dialog -> callback.onAdDismissedFullScreenContent())
        .show();
    callback.onAdShowedFullScreenContent();
  }
}
