package com.solraria.app

import org.json.JSONObject

/**
 * Employee sign-in against the CRM base of EmployeeCrmApi. Both calls return null on a refused
 * login or token, a non-2xx status, a body that is not JSON, or a network failure.
 */
object EmployeeLoginApi {
    fun login(login: String, password: String): EmployeeSession? {
        val body = JSONObject()
            .put("login", login.trim())
            .put("password", password)
        return readSession(EmployeeCrmApi.postJsonTextResponse("", "/employee/login", body), "")
    }

    fun me(token: String): EmployeeSession? {
        return readSession(EmployeeCrmApi.postJsonTextResponse(token, "/employee/me", JSONObject()), token)
    }

    /**
     * The body is {token, role, name, cuts_left}; /employee/me may leave out the token, which then
     * stays the one sent.
     */
    private fun readSession(response: ApiTextResponse, token: String): EmployeeSession? {
        if (response.code !in 200..299) return null
        return try {
            val json = JSONObject(response.text)
            val sessionToken = json.optString("token", token).trim()
            if (sessionToken.isBlank()) return null
            EmployeeSession(
                token = sessionToken,
                role = json.optString("role", "user"),
                name = json.optString("name", ""),
                cutsLeft = json.optInt("cuts_left", 0)
            )
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * True while the CRM still accepts the token.
 */
fun validateEmployeeToken(token: String): Boolean = EmployeeLoginApi.me(token) != null

fun loadEmployeeSession(token: String): EmployeeSession? = EmployeeLoginApi.me(token)
