/*
 * Drives consent setup, forms and answers through BaconWrapper against the test server. It checks
 * each flattened consent list: type, popup, regulation, behaviour, user answer, bool consent and
 * read-only flag, all as numbers. It covers an EEA debug device with an opt-in form, a regulated
 * US state with a notice form, a refused token, a fallback to cached data when the server is down,
 * and an external CMP.
 */
package com.velsavio.bacon.unity

import android.app.AlertDialog
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

import java.security.MessageDigest

class ConsentTest : BaconTestBase() {
    @Test
    fun eeaTestDeviceGetsOptInFormAndDeclineIsStored() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        // The test device id is the upper-case hex MD5 of the device's ANDROID_ID, computed here
        // the same way so that this device counts as a test device.
        val deviceId = MessageDigest.getInstance("MD5").digest("device-7".toByteArray()).joinToString("") { "%02X".format(it) }
        BaconWrapper.setTestDeviceAdvertisingIdentifiers(activity, arrayOf(deviceId))
        // Geography 1 is EEA in UMPDebugGeography.
        BaconWrapper.setTestDeviceGeography(activity, 1)
        // With a null country, the region comes from the debug geography set above.
        setupConsent(country = null)
        // TargetedAds: type 0, popup OPT_IN, GDPR, behaviour OPT_IN, no answer, false, writable.
        assertEquals(listOf(0, 1, 1, 0, 0, 0, 0), unity.await("onSetupSuccess")[0])

        BaconWrapper.showConsentFormIfRequired(0, activity)
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        // Same as the setup list except the user answer, now 2 (DENIED).
        val declined = listOf(0, 1, 1, 0, 2, 0, 0)
        assertEquals(declined, unity.await("onShowConsentFormIfRequiredSuccess")[1])
        BaconWrapper.consentData()
        assertEquals(declined, unity.await("onConsentDataSuccess")[0])

        // A second setup returns the stored answer, not a fresh unanswered consent.
        setupConsent(country = null)
        assertEquals(declined, unity.await("onSetupSuccess")[0])
        // Answered: no form is required any more.
        BaconWrapper.showConsentFormIfRequired(0, activity)
        assertEquals(declined, unity.await("onShowConsentFormIfRequiredSuccess")[1])
    }

    @Test
    fun regulatedUsStateIsOptOutWithLduAndManagedFormRecordsAnswer() {
        BaconWrapper.setLoggingDebug(true)
        // "US-CO" is accepted and read back in setup as LDU country "US" and subdivision "CO".
        assertTrue(BaconWrapper.setDebugNetworkOrigin(null, "US-CO"))
        setupConsent(country = null)
        val setup = unity.await("onSetupSuccess")
        // TargetedAds: popup NOTICE, US state policy, OPT_OUT, no answer, so consented by default.
        assertEquals(listOf(0, 2, 2, 1, 0, 1, 0), setup[0])
        assertEquals(listOf("US", "CO"), setup.subList(4, 6))
        // With logging on, Logger tags each line with the caller's class name, so request logs
        // appear under "BaconApi".
        assertTrue(ShadowLog.getLogs().any { it.tag == "BaconApi" })

        BaconWrapper.manageConsentForm(0, activity)
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val managed = unity.await("onManageConsentFormSuccess")
        // Index 4 of the consent list is the user answer: 1, GRANTED.
        assertEquals(1, (managed[1] as List<*>)[4])
        // Granted targeted ads end Limited Data Use.
        assertEquals(listOf("", ""), managed.subList(5, 7))
        // A blank origin is refused and returns false.
        assertFalse(BaconWrapper.setDebugNetworkOrigin(" ", null))
        BaconWrapper.setLoggingDebug(false)
    }

    @Test
    fun wrongTokenKeyFailsSetupAndAnswersNeedSetup() {
        setupConsent(country = "DE", tokenKey = "not-the-key")
        // Code 3 is UNAUTHORIZED: the server rejects a token signed with the wrong key.
        assertEquals(3, unity.await("onSetupFailure")[0])
        BaconWrapper.setUserAnswer(0, true)
        // Setup failed, so setting an answer fails with code 1 (NOT_SET_UP).
        assertEquals(1, unity.await("onSetUserAnswerFailure")[0])
    }

    @Test
    fun unreachableServerFallsBackToFreshCache() {
        setupConsent(country = "FR")
        val online = unity.await("onSetupSuccess")
        // The connection to port 1 on the loopback address is expected to fail, yet setup still
        // succeeds with the data stored by the first setup.
        setupConsent(country = "FR", endpointUrl = "http://127.0.0.1:1/v1")
        assertEquals(online, unity.await("onSetupSuccess"))
    }

    @Test
    fun externalCmpLeavesTheFormToTheGame() {
        // cmpType 1 is CmpType EXTERNAL.
        setupConsent(country = "IT", cmpType = 1)
        unity.await("onSetupSuccess")
        BaconWrapper.showConsentFormIfRequired(1, activity)
        // The form for consent type 1 (PrivacyPolicy) is handed to the game instead of being
        // shown.
        assertEquals(listOf(1), unity.await("onShowConsentFormIfRequiredExternally"))
    }
}
