package com.solraria.app

// Types of admin panels that come from other product lines (pricing, bug reports, orders, partner
// points). Only the private composables of OwnerPanelContents.kt and AddEmployeeCardContent.kt use
// them, and nothing in this app shows those panels; each type has just the members those composables
// read.

data class AppConfig(
    val fixedServicePrice: Double,
    val m2Price: Double,
    val paymentUrl: String,
    val interceptorMessage: String
)

class StorePricing

class AdminBotInfo

data class StoreAdmin(val id: String, val name: String, val login: String, val role: String)

data class BugReport(
    val id: String,
    val userId: String,
    val userName: String,
    val createdAt: String,
    val description: String,
    val status: String
)

data class Order(
    val isOpen: Boolean,
    val role: String,
    val materialType: String,
    val width: String,
    val height: String
)

data class PartnerPoint(val name: String)

data class UserInfo(val role: UserRole)

data class RoleLimit(val role: UserRole, val maxCount: Int)

data class NewEmployeeRequest(
    val name: String,
    val login: String,
    val password: String,
    val role: UserRole,
    val storeName: String?
)
