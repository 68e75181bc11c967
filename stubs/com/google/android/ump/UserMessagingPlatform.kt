// Stand-in for Google's User Messaging Platform: the app keeps the consent; a new user must consent, and accepts every form.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class ConsentRequestParameters {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation(context: Context) {
    enum class ConsentStatus { UNKNOWN, REQUIRED, OBTAINED }
    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    private val prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name)!!)
        set(value) = prefs.edit().putString("status", value.name).apply()

    /**
     * Always true in this stub, whereas the real UMP reports whether a form is actually available.
     */
    val isConsentFormAvailable = true

    val privacyOptionsRequirementStatus
        get() = if (canRequestAds()) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ) {
        if (consentStatus == ConsentStatus.UNKNOWN) consentStatus = ConsentStatus.REQUIRED
        onSuccess()
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: () -> Unit) {
        val consent = getConsentInformation(activity)
        if (consent.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            // Consent is granted at once with no form shown, where the real UMP waits for the
            // user's choice.
            consent.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        }
        onDismissed()
    }

    fun showPrivacyOptionsForm(activity: Activity, onDismissed: () -> Unit) = onDismissed()
}
