/*
 * Launches MainActivity under Robolectric, takes the AdBridge object registered on its WebView and
 * calls it directly. Each outcome is checked through the last script the WebView evaluated or
 * through the bridge's own state queries. Tests that launch twice expect consent given in the
 * first activity to still hold in the second.
 */
package de.cyvaza.game

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var webView: WebView

    private fun launch(): AdBridge {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity makes the WebView the only child of the content view, so index 0 is the
        // WebView.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Returns the object registered under "AdBridge", so tests call its methods without going
        // through page JavaScript.
        return shadowOf(webView).getJavascriptInterface("AdBridge") as AdBridge
    }

    /**
     * Null until the current WebView has evaluated a script.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    // Mobile Ads starts on a background thread; the main looper runs what it hands back.
    private fun AdBridge.awaitReady(): Boolean {
        // Checks about 100 times with 10 ms pauses, so it gives false after roughly a second.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (isRewardedReady()) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun startShowsPageWithBridge() {
        launch()
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun consentNoticeThenFormAllowsAdsAndIsKept() {
        val bridge = launch()
        bridge.start()
        assertEquals("window.skShowAdNotice && window.skShowAdNotice()", lastScript())
        // No ad loads before consent, so polling runs out.
        assertFalse(bridge.awaitReady())
        // Resets the recorded script to empty, so the check below proves the second start() shows
        // no notice again.
        webView.evaluateJavascript("", null)
        bridge.start()
        assertEquals("", lastScript())
        bridge.continueConsent()
        assertTrue(bridge.awaitReady())

        // A new launch replaces webView; because consent was kept, start() loads an ad and
        // evaluates nothing.
        val again = launch()
        again.start()
        assertTrue(again.awaitReady())
        assertNull(lastScript())
    }

    @Test
    fun rewardedFailsWithoutAdThenRewardsAndReloads() {
        val bridge = launch()
        bridge.showRewarded()
        assertEquals("window.skAdResult && window.skAdResult('failed')", lastScript())
        bridge.start()
        bridge.continueConsent()
        // Two rounds show that a new ad is loaded after each reward.
        repeat(2) {
            assertTrue(bridge.awaitReady())
            bridge.showRewarded()
            assertEquals("window.skAdResult && window.skAdResult('rewarded')", lastScript())
        }
        assertTrue(bridge.awaitReady())
    }

    @Test
    fun privacyOptionsFollowConsent() {
        val bridge = launch()
        bridge.start()
        // Required only once consent is obtained, and still required after the options form
        // closes.
        assertFalse(bridge.isPrivacyOptionsRequired())
        bridge.continueConsent()
        assertTrue(bridge.isPrivacyOptionsRequired())
        bridge.openPrivacyOptions()
        assertTrue(bridge.isPrivacyOptionsRequired())
        assertTrue(bridge.awaitReady())
    }

    @Test
    fun languageIsEnglishByDefault() {
        assertEquals("en", launch().language())
    }

    @Test
    @Config(qualifiers = "de")
    fun languageIsGermanOnGermanDevice() {
        assertEquals("de", launch().language())
    }
}
