// Stand-in for Google's Mobile Ads SDK.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
