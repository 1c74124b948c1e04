/*
 * Exercises scheduling, reading and cancelling a user's deletion through BaconWrapper. Before each
 * test, the user is created by completing consent setup in DE, and the deletion callbacks are
 * registered.
 */
package com.velsavio.bacon.unity

import android.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

import kotlin.math.abs

class UserDeletionTest : BaconTestBase() {
    @Before
    fun setupUser() {
        setupConsent(country = "DE")
        unity.await("onSetupSuccess")
        BaconWrapper.setupUserDeletion(unity.deletion)
    }

    @Test
    fun forgetTwiceSchedulesOnceWithDeadlineThirtyDaysAhead() {
        BaconWrapper.forgetUser(0)
        assertEquals(listOf(0), unity.await("onForgetUserResultSuccess"))
        BaconWrapper.forgetUser(0)
        // The second request finds the first one pending: 1 is ALREADY_SCHEDULED, not a new
        // request.
        assertEquals(listOf(1), unity.await("onForgetUserResultSuccess"))

        BaconWrapper.fetchForgetStatus()
        val status = unity.await("onFetchForgetStatusScheduled")
        // Pending, a user request, from this platform.
        assertEquals(listOf(1, 1, true), listOf(status[0], status[2], status[3]))
        assertEquals("android", status[5])
        // 30 days is 2,592,000 seconds; the deadline must land within 60 seconds of now plus that.
        assertTrue(abs(status[1] as Long - (System.currentTimeMillis() / 1000 + 30 * 86_400L)) < 60)
    }

    @Test
    fun builtInFormCancelsTheDeletionAndNothingIsLeftToCancel() {
        BaconWrapper.forgetUser(0)
        unity.await("onForgetUserResultSuccess")
        BaconWrapper.showAccountDeletionFormIfRequired(activity, false)
        // The positive button cancels the scheduled deletion, as the following status fetch shows.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(false, unity.await("onShowAccountDeletionFormIfRequiredSuccess")[6])
        BaconWrapper.fetchForgetStatus()
        unity.await("onFetchForgetStatusNotScheduled")

        BaconWrapper.cancelForgetUser()
        // Nothing is scheduled any more, so the cancel fails with code 8 (NOTHING_SCHEDULED).
        assertEquals(8, unity.await("onCancelForgetUserResultFailure")[0])
    }

    @Test
    fun externalFormStaysOpenUntilClosed() {
        BaconWrapper.closeExternalAccountDeletionForm()
        // Closing with no external form open fails with code 9 (NO_EXTERNAL_FORM).
        assertEquals(9, unity.await("onShowAccountDeletionFormIfRequiredFailure")[0])
        BaconWrapper.forgetUser(0)
        unity.await("onForgetUserResultSuccess")
        BaconWrapper.showAccountDeletionFormIfRequired(activity, true)
        val shown = unity.await("onShowAccountDeletionFormIfRequiredExternally")
        BaconWrapper.closeExternalAccountDeletionForm()
        // Success repeats the externally shown arguments with true appended; the built-in form's
        // success has false in that position.
        assertEquals(shown + true, unity.await("onShowAccountDeletionFormIfRequiredSuccess"))
    }
}
