/*
 * Declares the callbacks that receive age-gating results as flat primitives, strings and arrays
 * rather than model objects. The two data-carrying methods take the same nineteen parameters in
 * the same order, so a change to one signature must be matched in the other and in every
 * implementer. Each failure callback carries only an integer code and a message.
 */
package com.velsavio.bacon.unity

interface UnityAgeGatingCallback {
    /**
     * The parameters from featureIds through dateCachedEpochDays repeat, in the same order, the
     * parameters of UnityFeatureRestrictionsCallback.onFeatureRestrictionsAvailable.
     */
    fun onUserMustBeBlockedDueToAge(ageUserStatus: Int, ageLower: Int, ageUpper: Int, ageSource: Int, accessStatus: Int, ageRangeSource: Int, significantChangeStatus: Int, significantChangeApprovalDate: String, installId: String, communicationLimits: Boolean, significantAppChangeApprovalRequired: Boolean, featureIds: Array<String>, featureMinimumAges: IntArray, featureAccountDateAfterStrings: Array<String>, region: String, ttlEpochDays: Long, dateCachedEpochDays: Long, underAgeOfConsent: Boolean, isAgeGatingRequired: Boolean)
    fun onAgeGatingDataAvailable(ageUserStatus: Int, ageLower: Int, ageUpper: Int, ageSource: Int, accessStatus: Int, ageRangeSource: Int, significantChangeStatus: Int, significantChangeApprovalDate: String, installId: String, communicationLimits: Boolean, significantAppChangeApprovalRequired: Boolean, featureIds: Array<String>, featureMinimumAges: IntArray, featureAccountDateAfterStrings: Array<String>, region: String, ttlEpochDays: Long, dateCachedEpochDays: Long, underAgeOfConsent: Boolean, isAgeGatingRequired: Boolean)
    fun onAgeAssessmentFailed(errorCode: Int, errorMessage: String)
    fun onAgeAssessmentRecoverableFailure(errorCode: Int, errorMessage: String)
    fun onSetUserAgeAnswerFailure(errorCode: Int, errorMessage: String)
    fun onAgeGatingExternally()
}
