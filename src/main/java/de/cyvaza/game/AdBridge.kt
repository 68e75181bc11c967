/*
 * Connects a WebView game page to consent handling and rewarded ads through methods the page calls
 * over a JavaScript interface. start runs once. It refreshes consent info, then either asks the
 * page to show its ad notice or starts the ads SDK. continueConsent and openPrivacyOptions show
 * consent forms and retry startup when the forms finish. Once ads may be requested, the SDK is
 * initialized a single time and one rewarded ad is kept preloaded. showRewarded uses up that ad,
 * reports the outcome to the page through skAdResult and starts loading the next one.
 */
package de.cyvaza.game

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

class AdBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    private val consent: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)
    /**
     * started limits start to one run, and sdkStarted limits SDK initialization to one run. Later
     * calls to startSdkIfAllowed only trigger a load.
     */
    private val started = AtomicBoolean(false)
    private val sdkStarted = AtomicBoolean(false)
    /**
     * These are volatile because interface methods run on a WebView bridge thread, while the ad
     * callbacks write these fields.
     */
    @Volatile private var rewardedAd: RewardedAd? = null
    @Volatile private var loading = false

    @JavascriptInterface
    fun language(): String =
        if (activity.resources.configuration.locales[0].language == "de") "de" else "en"

    @JavascriptInterface
    fun isRewardedReady(): Boolean = rewardedAd != null

    @JavascriptInterface
    fun isPrivacyOptionsRequired(): Boolean {
        return consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    @JavascriptInterface
    fun start() {
        // getAndSet returns the previous value, so only the first call from the page gets past
        // this line.
        if (started.getAndSet(true)) return
        activity.runOnUiThread {
            consent.requestConsentInfoUpdate(
                activity,
                ConsentRequestParameters.Builder().build(),
                {
                    // The page gets a notice to show only when consent is required and a form
                    // exists to collect it.
                    if (
                        consent.consentStatus == ConsentInformation.ConsentStatus.REQUIRED &&
                        consent.isConsentFormAvailable
                    ) {
                        callJs("window.skShowAdNotice && window.skShowAdNotice()")
                    } else {
                        startSdkIfAllowed()
                    }
                },
                { startSdkIfAllowed() },
            )
            // Consent stored from an earlier session may already allow ads.
            startSdkIfAllowed()
        }
    }

    @JavascriptInterface
    fun continueConsent() {
        activity.runOnUiThread {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                startSdkIfAllowed()
            }
        }
    }

    @JavascriptInterface
    fun openPrivacyOptions() {
        activity.runOnUiThread {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                startSdkIfAllowed()
            }
        }
    }

    @JavascriptInterface
    fun showRewarded() {
        activity.runOnUiThread {
            // The ad is read once into a local so the null check and the show call act on the same
            // object.
            val ad = rewardedAd
            if (ad == null) {
                reportResult("failed")
                loadRewarded()
                return@runOnUiThread
            }
            // The field is cleared before showing so the same ad cannot be shown twice, and so
            // loadRewarded is no longer blocked by its non-null check.
            rewardedAd = null
            var earned = false
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The result is "rewarded" only if the reward callback ran before dismissal.
                    reportResult(if (earned) "rewarded" else "closed")
                    loadRewarded()
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    reportResult("failed")
                    loadRewarded()
                }
            }
            ad.show(activity) { earned = true }
        }
    }

    private fun startSdkIfAllowed() {
        // If consent does not allow ad requests, nothing is initialized or loaded.
        if (!consent.canRequestAds()) return
        if (sdkStarted.getAndSet(true)) {
            loadRewarded()
            return
        }
        Thread {
            MobileAds.initialize(activity) {}
            activity.runOnUiThread { loadRewarded() }
        }.start()
    }

    private fun loadRewarded() {
        // At most one ad is held or in flight at a time.
        if (rewardedAd != null || loading || !consent.canRequestAds()) return
        loading = true
        RewardedAd.load(
            activity,
            TEST_REWARDED_AD_UNIT,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    loading = false
                    rewardedAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                    // A failed load is retried after RETRY_DELAY_MS, which is 60000 ms, or one
                    // minute.
                    webView.postDelayed({ loadRewarded() }, RETRY_DELAY_MS)
                }
            },
        )
    }

    private fun reportResult(result: String) {
        // The window check makes the script do nothing if the page has not defined skAdResult.
        callJs("window.skAdResult && window.skAdResult('$result')")
    }

    private fun callJs(script: String) {
        // evaluateJavascript has to run on the UI thread, so calls from bridge threads or
        // callbacks are posted there.
        activity.runOnUiThread {
            webView.evaluateJavascript(script, null)
        }
    }

    private companion object {
        const val TEST_REWARDED_AD_UNIT = "ca-app-pub-3940256099942544/5224354917"
        const val RETRY_DELAY_MS = 60_000L
    }
}
