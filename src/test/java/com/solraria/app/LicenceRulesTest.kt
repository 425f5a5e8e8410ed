/*
 * Pure unit tests of the store licence rules and of the sign-in password choice, run with no
 * Android UI or server. A fixed clock value and whole-day offsets are passed in, so each boundary
 * is checked at an exact millisecond.
 */
package com.solraria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceRulesTest {
    /**
     * One day in milliseconds; every offset below is a multiple of it.
     */
    private val dayMs = 24L * 60L * 60L * 1000L
    private val now = 1_800_000_000_000L

    @Test
    fun trialLastsThreeDaysFromTheFirstSignInAndIsNotRestarted() {
        val (licenses, trial) = ensureTrialLicense(emptyList(), "Томск", now)
        // The trial covers [now, now + 3 days): one millisecond before the end it is still active,
        // and at the end itself it is not.
        assertTrue(isLicenseActive(trial, now + 3 * dayMs - 1))
        assertFalse(isLicenseActive(trial, now + 3 * dayMs))
        assertEquals("Пробный период закончился. Нужна активация владельцем.", licenseStatusText(trial, now + 3 * dayMs))
        // A later call for the same store returns the existing trial unchanged; it does not start
        // a new one ten days on.
        assertEquals(trial, ensureTrialLicense(licenses, "Томск", now + 10 * dayMs).second)
    }

    @Test
    fun reminderShowsInTheLastThreeDaysOnly() {
        val (_, trial) = ensureTrialLicense(emptyList(), "Томск", now)
        assertTrue(shouldShowSubscriptionReminder(trial, now))
        val activated = activateStoreLicense(listOf(trial), "Томск", 30, now).single()
        assertFalse(shouldShowSubscriptionReminder(activated, now))
        // A 30-day licence starts showing the reminder at day 28, when two days remain; the fresh
        // trial shows it at once because its whole length is three days.
        assertTrue(shouldShowSubscriptionReminder(activated, now + 28 * dayMs))
    }

    @Test
    fun blockingWinsOverActivationUntilActivatedAgain() {
        val activated = activateStoreLicense(emptyList(), "Ульяновск", 30, now)
        // A blocked licence is inactive even within its 30 days, and a later activation makes it
        // active again.
        val blocked = blockStoreLicense(activated, "Ульяновск", true).single()
        assertFalse(isLicenseActive(blocked, now))
        assertEquals("Заблокировано владельцем", licenseStatusText(blocked, now))
        val reactivated = activateStoreLicense(listOf(blocked), "Ульяновск", 30, now).single()
        assertTrue(isLicenseActive(reactivated, now))
    }

    @Test
    fun emergencyPasswordOnlyForAdminsWhileTheReserveIsInUse() {
        val admin = defaultEmployeeAccounts.first { it.login == "tomsk_admin" }
        val master = defaultEmployeeAccounts.first { it.login == "ivan" }
        assertEquals("1234", passwordForEmployeeLogin(admin, emptyList()))
        val inUse = listOf(OfflineReserveItem("Томск", 1, false))
        // For the Томск admin, a reserve item for Томск with false as its last field switches the
        // password to T1. The master keeps 1234 with the same list. An item for another city with
        // true leaves the admin's password as it is.
        assertEquals("T1", passwordForEmployeeLogin(admin, inUse))
        assertEquals("1234", passwordForEmployeeLogin(master, inUse))
        assertEquals("1234", passwordForEmployeeLogin(admin, listOf(OfflineReserveItem("Иркутск", 1, true))))
    }
}
