/*
 * Declares callbacks that deliver feature restrictions as flat arrays, a region and cache-day
 * fields, or an error code and message.
 */
package com.velsavio.bacon.unity

interface UnityFeatureRestrictionsCallback {
    fun onFeatureRestrictionsAvailable(featureIds: Array<String>, featureMinimumAges: IntArray, featureAccountDateAfterStrings: Array<String>, region: String, ttlEpochDays: Long, dateCachedEpochDays: Long)
    fun onFeatureRestrictionsFailed(errorCode: Int, errorMessage: String)
}
