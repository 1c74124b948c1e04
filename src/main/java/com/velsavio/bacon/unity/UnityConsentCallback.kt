/*
 * Declares the callbacks for consent setup, consent data lookups, consent forms and stored user
 * answers. Every success callback carries the same consent snapshot in the same order: consentValues,
 * consentModeValues, tcfString, consentValuesPrivacy, the two LDU region codes and the two epoch-day cache
 * fields. The form callbacks put consentType in front of that snapshot. The Externally variants
 * carry only consentType.
 */
package com.velsavio.bacon.unity

interface UnityConsentCallback {
    fun onSetupSuccess(consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onSetupFailure(errorCode: Int, errorMessage: String)
    fun onConsentDataSuccess(consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onConsentDataFailure(errorCode: Int, errorMessage: String)
    fun onManageConsentFormSuccess(consentType: Int, consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    /**
     * Unlike onSetupFailure and onConsentDataFailure, the form failure callbacks still deliver the
     * full consent snapshot and then append errorCode and errorMessage, so a failed form also reports
     * the current consent values.
     */
    fun onManageConsentFormFailure(consentType: Int, consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long, errorCode: Int, errorMessage: String)
    fun onShowConsentFormIfRequiredSuccess(consentType: Int, consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onShowConsentFormIfRequiredFailure(consentType: Int, consentValues: IntArray, consentModeValues: Map<String, Int>, tcfString: String, consentValuesPrivacy: IntArray, facebookLDUDataCountryCode: String, facebookLDUDataSubdivisionCode: String, ttlEpochDays: Long, dateCachedEpochDays: Long, errorCode: Int, errorMessage: String)
    fun onShowConsentFormIfRequiredExternally(consentType: Int)
    fun onManageConsentFormExternally(consentType: Int)
    fun onSetUserAnswerFailure(errorCode: Int, errorMessage: String)
}
