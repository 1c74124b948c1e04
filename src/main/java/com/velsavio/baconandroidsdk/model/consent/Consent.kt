/*
 * The consent model: ConsentData maps each ConsentType to one Consent. A Consent states the popup
 * to show, the regulation that applies, the behaviour while unanswered and the user's answer, with
 * optional consent-mode flags and a TCF string. ConsentData also carries the Limited Data Use
 * region and its cache dates in epoch days. Every enum carries the integer code used in the
 * flattened lists the game receives; ConsentType alone has a lookup, which falls back to
 * TargetedAds.
 */
package com.velsavio.baconandroidsdk.model.consent

enum class ConsentType(val code: Int) {
    TargetedAds(0), PrivacyPolicy(1);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: TargetedAds
    }
}

/**
 * OPT_IN asks Accept / Decline, NOTICE only informs (OK), NONE shows nothing.
 */
enum class PopupType(val code: Int) { NONE(0), OPT_IN(1), NOTICE(2) }

enum class RegulationPolicy(val code: Int) { NONE(0), GDPR(1), US_STATE_PRIVACY(2) }

/**
 * What the consent is worth while the user has not answered.
 */
enum class ConsentBehaviour(val code: Int, val defaultConsent: Boolean) { OPT_IN(0, false), OPT_OUT(1, true) }

/**
 * The tests see UNKNOWN before any answer, GRANTED after Accept and DENIED after Decline.
 */
enum class UserConsent(val code: Int) { UNKNOWN(0), GRANTED(1), DENIED(2) }

/**
 * The tests pass 1 to select EEA as the debug geography.
 */
enum class UMPDebugGeography(val umpValue: Int) {
    DISABLED(0), EEA(1), NOT_EEA(2), REGULATED_US_STATE(3), OTHER(4)
}

data class ConsentMode(
    val analyticsStorage: Boolean = false,
    val adStorage: Boolean = false,
    val adUserData: Boolean = false,
    val adPersonalization: Boolean = false,
)

data class Consent(
    val consentType: ConsentType,
    val popupType: PopupType = PopupType.NONE,
    val regulationPolicy: RegulationPolicy = RegulationPolicy.NONE,
    val behaviour: ConsentBehaviour = ConsentBehaviour.OPT_IN,
    val userConsent: UserConsent = UserConsent.UNKNOWN,
    val boolConsent: Boolean = false,
    val readOnly: Boolean = false,
    val consentMode: ConsentMode? = null,
    val tcfString: String? = null,
)

/**
 * Limited Data Use region of a regulated US state.
 */
data class FacebookLDUData(val countryCode: String, val subdivisionCode: String)

data class ConsentData(
    val consents: Map<ConsentType, Consent> = emptyMap(),
    val facebookLDUData: FacebookLDUData? = null,
    val ttlEpochDays: Long = 0,
    val dateCachedEpochDays: Long = 0,
)
