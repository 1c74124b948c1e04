/*
 * Declares the callbacks for consent setup, consent data lookups, consent forms and stored user
 * answers. Every success callback carries the same consent snapshot in the same order: taConsent,
 * taConsentMode, taTcfString, ppConsent, the two fb region codes and the two epoch-day cache
 * fields. The form callbacks put consentType in front of that snapshot. The Externally variants
 * carry only consentType.
 */
package com.velsavio.bacon.unity

interface UnityConsentCallback {
    fun onSetupSuccess(taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onSetupFailure(errorCode: Int, errorMsg: String)
    fun onConsentDataSuccess(taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onConsentDataFailure(errorCode: Int, errorMsg: String)
    fun onManageConsentFormSuccess(consentType: Int, taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    /**
     * Unlike onSetupFailure and onConsentDataFailure, the form failure callbacks still deliver the
     * full consent snapshot and then append errorCode and errorMsg, so a failed form also reports
     * the current consent values.
     */
    fun onManageConsentFormFailure(consentType: Int, taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long, errorCode: Int, errorMsg: String)
    fun onShowConsentFormIfRequiredSuccess(consentType: Int, taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onShowConsentFormIfRequiredFailure(consentType: Int, taConsent: IntArray, taConsentMode: Map<String, Int>, taTcfString: String, ppConsent: IntArray, fbCountryCode: String, fbSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long, errorCode: Int, errorMsg: String)
    fun onShowConsentFormIfRequiredExternally(consentType: Int)
    fun onManageConsentFormExternally(consentType: Int)
    fun onSetUserAnswerFailure(errorCode: Int, errorMsg: String)
}
