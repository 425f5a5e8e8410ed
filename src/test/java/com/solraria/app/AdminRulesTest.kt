/*
 * Unit-tests the admin rule functions on plain lists, with no UI or storage involved. The fixture
 * holds the default Томск accounts, so every expectation depends on that seed. With a limit of 1
 * and 4 for Томск, another master fits but another director does not.
 */
package com.solraria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminRulesTest {
    private val tomsk = defaultEmployeeAccounts.filter { it.storeName == "Томск" }

    @Test
    fun roleLimitsCountPerStoreAndRole() {
        val limits = listOf(StoreRoleLimit("Томск", 1, 4))
        assertTrue(canAddRoleToStore(tomsk, limits, "Томск", UserRole.EMPLOYEE))
        assertFalse(canAddRoleToStore(tomsk, limits, "Томск", UserRole.ADMIN))
        // With no limits at all, Томск is refused a master while Иркутск, which has no accounts in
        // the fixture, is allowed one.
        assertFalse(canAddRoleToStore(tomsk, emptyList(), "Томск", UserRole.EMPLOYEE))
        assertTrue(canAddRoleToStore(tomsk, emptyList(), "Иркутск", UserRole.EMPLOYEE))
    }

    @Test
    fun ownerManagesAnyoneAndAdminOnlyOwnStoresMasters() {
        val ira = defaultEmployeeAccounts.first { it.login == "ira" }
        val ivan = defaultEmployeeAccounts.first { it.login == "ivan" }
        val admin = defaultEmployeeAccounts.first { it.login == "tomsk_admin" }
        // The owner may manage even the Томск admin; an admin may manage ivan but neither ira nor
        // the admin account, and a user who is neither manages no one.
        assertTrue(canManageEmployee(isOwner = true, isAdmin = false, storeName = "Томск", employee = admin))
        assertTrue(canManageEmployee(isOwner = false, isAdmin = true, storeName = "Томск", employee = ivan))
        assertFalse(canManageEmployee(isOwner = false, isAdmin = true, storeName = "Томск", employee = ira))
        assertFalse(canManageEmployee(isOwner = false, isAdmin = true, storeName = "Томск", employee = admin))
        assertFalse(canManageEmployee(isOwner = false, isAdmin = false, storeName = "Томск", employee = ivan))
    }

    @Test
    fun addingCutsResetsTheStoresReserveOnly() {
        val reserve = listOf(OfflineReserveItem("Томск", 30, true), OfflineReserveItem("Иркутск", 4, false))
        // Resetting Томск sets used to 0 and unlocks it, Иркутск keeps its 4 used, and with 0 cuts
        // the info text offers the full 30-cut reserve.
        val reset = resetOfflineReserveForStore(reserve, "Томск")
        assertEquals(OfflineReserveItem("Томск", 0, false), getOfflineReserveItem(reset, "Томск"))
        assertEquals(4, getOfflineReserveItem(reset, "Иркутск").used)
        assertEquals("Основные резы закончились. Доступен оффлайн-резерв: 30 резов", offlineReserveInfoText(0, reset, "Томск"))
    }
}
