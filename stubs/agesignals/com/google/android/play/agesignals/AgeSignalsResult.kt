/*
 * Stand-in for the device store's Play Age Signals result (see AgeSignalsManager.kt): the values
 * the store reports, read back through the same getters as the library's.
 */
package com.google.android.play.agesignals

import java.util.Date

class AgeSignalsResult private constructor(
    private val ageLower: Int?,
    private val ageUpper: Int?,
    private val ageRangeSource: Int?,
    private val significantChangeStatus: Int?,
    private val installId: String?,
    private val significantChangeApprovalDate: Date?,
) {
    fun ageLower() = ageLower
    fun ageUpper() = ageUpper
    fun ageRangeSource() = ageRangeSource
    fun significantChangeStatus() = significantChangeStatus
    fun installId() = installId
    fun significantChangeApprovalDate() = significantChangeApprovalDate

    class Builder {
        private var ageLower: Int? = null
        private var ageUpper: Int? = null
        private var ageRangeSource: Int? = null
        private var significantChangeStatus: Int? = null
        private var installId: String? = null
        private var significantChangeApprovalDate: Date? = null

        fun setAgeLower(value: Int) = apply { ageLower = value }
        fun setAgeUpper(value: Int) = apply { ageUpper = value }
        fun setAgeRangeSource(value: Int) = apply { ageRangeSource = value }
        fun setSignificantChangeStatus(value: Int) = apply { significantChangeStatus = value }
        fun setInstallId(value: String) = apply { installId = value }
        fun setSignificantChangeApprovalDate(value: Date) = apply { significantChangeApprovalDate = value }
        fun build() = AgeSignalsResult(ageLower, ageUpper, ageRangeSource, significantChangeStatus, installId, significantChangeApprovalDate)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
