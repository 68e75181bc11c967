// Stand-in for the Mobile Ads SDK's rewarded ads: every load fills, and every ad is watched to its end.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    abstract fun onAdLoaded(ad: RewardedAd)

    abstract fun onAdFailedToLoad(error: LoadAdError)
}

class RewardedAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedReward: () -> Unit) {
        onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdLoaded(RewardedAd())
    }
}
