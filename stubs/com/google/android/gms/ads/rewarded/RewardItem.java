// Stand-in for Google's Mobile Ads SDK.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
  int getAmount();

  String getType();
}
