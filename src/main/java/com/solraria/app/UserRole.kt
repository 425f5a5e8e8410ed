/*
 * Lists the three roles a user can have in the app.
 */
package com.solraria.app

enum class UserRole {
    EMPLOYEE, ADMIN, OWNER
}
