/*
 * Runs the client against StandInServer with its owner key text replaced, so owner requests are
 * refused. Owner reports then come back as null rather than as empty lists. A payment request
 * returns success false, with the server's error JSON in message.
 */
package com.solraria.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OwnerKeyTest {
    @get:Rule
    val server = StandInServer { it.replace("OWNER_KEY_PLACEHOLDER", "another-owner-key") }

    @Test
    fun reportsRefusedForTheOwnerKeyAreAFailureNotNoData() {
        assertNull(OwnerCrmApi.loadCutHistory())
        assertNull(OwnerCrmApi.loadWarranties())
        assertNull(OwnerCrmApi.loadEmployeesSummary())
        val refused = PaymentApi.createCutsPayment("Томск", 50, "")
        assertEquals(false, refused.success)
        assertEquals("Укажите e-mail и количество резов", org.json.JSONObject(refused.message!!).getString("error"))
    }
}
