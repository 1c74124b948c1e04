/*
 * Data carried by age gating. An AgeAssessment describes the user, FeatureRestrictionsData holds a
 * region's per-feature minimum ages, and AgeGatingData joins the two with the verdicts on age of
 * consent and gating. AgePolicy sets the age bands, and FakeAgeAssessmentConfig scripts a store
 * answer in place of the real one.
 */
package com.velsavio.baconandroidsdk.model.age

data class AgeParentalControls(
    val communicationLimits: Boolean = false,
    val significantAppChangeApprovalRequired: Boolean = false,
)

/**
 * Below childAge a user is UNDER_13, from adultAge on VERIFIED, SUPERVISED between.
 */
data class AgePolicy(val childAge: Int, val adultAge: Int) {
    companion object {
        /**
         * With these bands the tests get SUPERVISED for a 13 to 15 range, VERIFIED for 20 and
         * UNDER_13 for 10.
         */
        val DEFAULT = AgePolicy(childAge = 13, adultAge = 18)
    }
}

data class AgeAssessment(
    val ageStatus: AgeUserStatus,
    val ageLower: Int?,
    val ageUpper: Int?,
    val source: AgeSource,
    val parentalControls: AgeParentalControls,
    val accessStatus: AgeAssessmentAccessStatus,
    val ageRangeSource: AgeRangeSource = AgeRangeSource.UNKNOWN,
    val significantChangeStatus: AgeSignificantChangeStatus = AgeSignificantChangeStatus.UNKNOWN,
    val significantChangeApprovalDate: String? = null,
    val installId: String? = null,
)

/**
 * A scripted store answer for debugging; dates as UTC yyyy-MM-dd.
 */
data class FakeAgeAssessmentConfig(
    val userStatus: AgeUserStatus,
    val ageLower: Int?,
    val ageUpper: Int?,
    val accessStatus: AgeAssessmentAccessStatus,
    val ageRangeSource: AgeRangeSource,
    val significantChangeStatus: AgeSignificantChangeStatus,
    val significantChangeApprovalDate: String?,
    val installId: String?,
    val simulateNetworkError: Boolean,
)

data class AgeFeatureRestriction(
    val featureId: String,
    val minimumAge: Int?,
    val accountDateAfterString: String?,
)

/**
 * This is a plain class, so equality is identity, and it has no generated copy. Its cache fields
 * are vars and can be set after construction. ttlEpochDays counts days since 1970: the tests' ttl
 * of 1 counts as expired unless disableExpiryValidation is true.
 */
class FeatureRestrictionsData(
    val restrictions: List<AgeFeatureRestriction>,
    val region: String,
    var ttlEpochDays: Long = 0,
    var dateCachedEpochDays: Long = 0,
    var disableExpiryValidation: Boolean = false,
)

/**
 * The generated equals compares featureRestrictions by identity, because FeatureRestrictionsData
 * is not a data class.
 */
data class AgeGatingData(
    val assessment: AgeAssessment,
    val featureRestrictions: FeatureRestrictionsData,
    val underAgeOfConsent: Boolean,
    val isAgeGatingRequired: Boolean,
)
