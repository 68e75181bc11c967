/*
 * Shows the bundled index.html in a full-screen WebView with JavaScript on, and gives the page's
 * scripts an AdBridge object bound to this activity and view.
 */
package de.cyvaza.game

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(AdBridge(this, webView), "AdBridge")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
    }
}
