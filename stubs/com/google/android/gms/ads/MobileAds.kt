// Stand-in for the Google Mobile Ads SDK: it starts at once; rewarded/ holds its ads.
package com.google.android.gms.ads

import android.content.Context

class AdError

class LoadAdError

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    abstract fun onAdDismissedFullScreenContent()

    abstract fun onAdFailedToShowFullScreenContent(error: AdError)
}

object MobileAds {
    fun initialize(context: Context, onInitialized: () -> Unit) = onInitialized()
}
