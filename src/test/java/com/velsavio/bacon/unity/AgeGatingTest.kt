/*
 * Drives age gating end to end through BaconWrapper, against the in-process test server and the
 * scriptable AgeSignalsStore. Each test first calls setupAgeGating, then sets store answers, debug
 * switches or dialog input, and reads the next matching callback with unity.await. Callback data
 * arrives as one flat argument list. Indices 0 to 4 hold status, lower age, upper age, source and
 * access; 8 holds the install id; 11 to 16 the feature restrictions; 17 and 18 the
 * under-age-of-consent and gating verdicts.
 */
package com.velsavio.bacon.unity

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText

import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.AgeSignalsStore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AgeGatingTest : BaconTestBase() {
    /**
     * Consent setup in Brazil gives the user's token; the age gating config then asks for [country].
     */
    private fun setupAgeGating(country: String, external: Boolean = false) {
        setupConsent(country = "BR")
        unity.await("onSetupSuccess")
        // The country given here chooses the restrictions' region: DE reads back as "EEA" and BR
        // as "OTHER".
        BaconWrapper.setAgeGatingApiConfig(activity, server.endpointUrl, country, true, 5)
        // The external flag goes straight to setupAgeGating; the test that passes true also forces
        // the custom age UI.
        BaconWrapper.setupAgeGating(unity.age, external)
        BaconWrapper.setupFeatureRestrictions(unity.restrictions)
    }

    @Test
    fun sharedStoreAnswerJoinsTheRegionsRestrictions() {
        // Under AgePolicy.DEFAULT, a lower age of 13 is not below 13 and is below 18, so the
        // status is SUPERVISED (2).
        AgeSignalsStore.result = AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15).build()
        setupAgeGating("DE")
        assertTrue(BaconWrapper.isStoreAgeSignalsApiAvailable(activity))
        BaconWrapper.requestAgeAssessment(activity)
        val data = unity.await("onAgeGatingDataAvailable")
        // SUPERVISED, 13 to 15, from the store, access SHARED.
        assertEquals(listOf(2, 13, 15, 0, 1), data.subList(0, 5))
        // The DE restrictions pair up by index: chat needs 16, leaderboards 13 and purchases 18.
        assertEquals(listOf(listOf("chat", "leaderboards", "purchases"), listOf(16, 13, 18)), data.subList(11, 13))
        assertEquals("EEA", data[14])
        // Chat needs 16, more than the lower age: gating is required, but 13 is not underage.
        assertEquals(listOf(false, true), data.subList(17, 19))

        BaconWrapper.getFeatureRestrictions()
        // The six arguments of onFeatureRestrictionsAvailable (ids, ages, account dates, region,
        // ttl, cache date) match indices 11 to 16 of the gating data.
        assertEquals(data.subList(11, 17), unity.await("onFeatureRestrictionsAvailable"))
    }

    @Test
    fun retryableStoreErrorIsRecoverableAndOtherErrorsAreFinal() {
        setupAgeGating("DE")
        // Queues four -3 store errors before the request; the recoverable failure reports the code
        // as its first argument.
        repeat(4) { AgeSignalsStore.pendingErrorCodes.add(-3) }
        BaconWrapper.requestAgeAssessment(activity)
        assertEquals(-3, unity.await("onAgeAssessmentRecoverableFailure")[0])
        // A -100 store error is reported through the final onAgeAssessmentFailed instead.
        AgeSignalsStore.pendingErrorCodes.add(-100)
        BaconWrapper.requestAgeAssessment(activity)
        assertEquals(-100, unity.await("onAgeAssessmentFailed")[0])
    }

    @Test
    fun externalPopupAnswerUnderThirteenBlocksAndDeletesTheUser() {
        setupAgeGating("DE", external = true)
        BaconWrapper.setupUserDeletion(unity.deletion)
        BaconWrapper.setForceCustomAgeUI(true)
        // Together with the forced custom UI, this makes a self-declared answer under 13 file a
        // deletion request on its own.
        BaconWrapper.setAutoUnderageDeletion(true)
        BaconWrapper.requestAgeAssessment(activity)
        unity.await("onAgeGatingExternally")

        // -1 lies outside 0 to 120, so the answer fails with code 6 (INVALID_AGE) and no
        // assessment is made.
        BaconWrapper.setUserAgeAnswer(-1)
        assertEquals(6, unity.await("onSetUserAgeAnswerFailure")[0])
        // 10 is below the child age of 13, so the user is UNDER_13, with lower and upper age both
        // 10.
        BaconWrapper.setUserAgeAnswer(10)
        val blocked = unity.await("onUserMustBeBlockedDueToAge")
        // UNDER_13, self-declared, under the age of consent and gated.
        assertEquals(listOf(1, 10, 10, 1), blocked.subList(0, 4))
        assertEquals(listOf(true, true), blocked.subList(17, 19))
        // 0 is NEW_REQUEST: the underage deletion was filed without a forgetUser call.
        assertEquals(listOf(0), unity.await("onForgetUserResultSuccess"))
        BaconWrapper.fetchForgetStatus()
        // Pending, of the underage type, with the age range and platform.
        val status = unity.await("onFetchForgetStatusScheduled")
        // status[1], the time-dependent deadline, is skipped. The deletion type 2 is UNDERAGE, and
        // "10-10" is built from the lower and upper age.
        assertEquals(listOf(1, 2, true, "10-10", "android"), listOf(status[0]) + status.subList(2, 6))
    }

    @Test
    fun ownDialogAnswerIsKeptUntilResetToDefault() {
        setupAgeGating("DE")
        // Makes the SDK show its own AlertDialog with an EditText for the age.
        BaconWrapper.setDebugForceCustomAgeUI(true)
        BaconWrapper.requestAgeAssessment(activity)
        // Runs the posted main-thread work so that the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("20")
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // 20 is at least the adult age of 18, so the status is VERIFIED (3).
        val answered = unity.await("onAgeGatingDataAvailable")
        // VERIFIED, self-declared; purchases need 18, so no feature is above 20.
        assertEquals(listOf(3, 20, 20, 1), answered.subList(0, 4))
        assertEquals(false, answered[18])

        BaconWrapper.requestAgeAssessment(activity)
        // The answer is kept, so a second request returns equal data without showing a dialog.
        assertEquals(answered, unity.await("onAgeGatingDataAvailable"))
        BaconWrapper.setDebugAgeToDefault()
        BaconWrapper.requestAgeAssessment(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // Only a new dialog object passes this identity check, which proves the reset made the SDK
        // ask again.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun fakeAssessmentInUnrestrictedRegionIsGatedOnlyWhenForced() {
        setupAgeGating("BR")
        // The scripted answer comes back with install id "install-1" instead of a store query.
        BaconWrapper.setDebugFakeAgeAssessmentConfig(3, 30, 40, false, 1, 0, 0, null, "install-1")
        BaconWrapper.requestAgeAssessment(activity)
        val data = unity.await("onAgeGatingDataAvailable")
        assertEquals(listOf(3, 30, 40, 0, 1), data.subList(0, 5))
        assertEquals(listOf("install-1", "OTHER", false), listOf(data[8], data[14], data[18]))

        // Forcing gating flips index 18 to true even in the OTHER region.
        BaconWrapper.setDebugForceAgeGating(true)
        BaconWrapper.requestAgeAssessment(activity)
        assertEquals(true, unity.await("onAgeGatingDataAvailable")[18])
    }

    @Test
    fun expiredDebugRestrictionsFailUnlessExpiryValidationIsOff() {
        setupAgeGating("DE")
        // A ttl of epoch day 1 and a cache date of epoch day 0 lie long in the past, so the
        // restrictions fail with code 7 (RESTRICTIONS_EXPIRED).
        BaconWrapper.setDebugFeatureRestrictions(arrayOf("chat"), intArrayOf(16), arrayOf(""), "TEST", 1, 0, false)
        BaconWrapper.getFeatureRestrictions()
        assertEquals(7, unity.await("onFeatureRestrictionsFailed")[0])
        // The only change is the last argument, true, which disables expiry validation.
        BaconWrapper.setDebugFeatureRestrictions(arrayOf("chat"), intArrayOf(16), arrayOf(""), "TEST", 1, 0, true)
        BaconWrapper.getFeatureRestrictions()
        // The arrays come back as lists through UnityCallbacks, and the ttl and cache date come
        // back as Longs.
        assertEquals(listOf(listOf("chat"), listOf(16), listOf(""), "TEST", 1L, 0L), unity.await("onFeatureRestrictionsAvailable"))
    }
}
