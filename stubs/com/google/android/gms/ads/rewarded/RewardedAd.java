// Stand-in for Google ads' RewardedAd (an ad service, not rebuilt): AddPoints only declares the type.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
}
