/*
 * Creates payments for cut packages on a remote server by posting the city, cut count and customer
 * email as JSON and turning the reply into a CreateCutsPaymentResult. The packages list is a fixed
 * price table kept beside the request code. Every outcome, including network and parse failures,
 * comes back as a result object, so callers never see an exception from this call.
 */
package com.solraria.app

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object PaymentApi {

    /**
     * A custom getter, so serverUrl is called on every read rather than once when the object is
     * initialised.
     */
    private val BASE_URL get() = serverUrl("https://payments-host.example")

    /**
     * In each tier totalPrice equals cuts times pricePerCut, for example 50 × 80 = 4000 and 200 ×
     * 65 = 13000.
     */
    val packages = listOf(
        CutsPackage(cuts = 10, totalPrice = 850, pricePerCut = 85),
        CutsPackage(cuts = 50, totalPrice = 4000, pricePerCut = 80),
        CutsPackage(cuts = 100, totalPrice = 7500, pricePerCut = 75),
        CutsPackage(cuts = 200, totalPrice = 13000, pricePerCut = 65)
    )

    fun createCutsPayment(
        city: String,
        cuts: Int,
        customerEmail: String
    ): CreateCutsPaymentResult {
        return try {
            val url = URL("$BASE_URL/payments/create-cuts")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Both timeouts are in milliseconds, so connecting and reading may each wait up to 12
            // seconds before an exception reaches the catch.
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject()
                .put("city", city)
                .put("cuts", cuts)
                .put("customer_email", customerEmail)
                .toString()

            // Closing the writer through use flushes the body before responseCode sends the
            // request and waits for the reply.
            conn.outputStream.writer(Charsets.UTF_8).use { it.write(body) }

            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, so the server's error body is still
            // parsed below.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()

            val json = JSONObject(response)
            // A missing or false ok field counts as failure, and the raw response text becomes the
            // message.
            if (!json.optBoolean("ok", false)) {
                CreateCutsPaymentResult(
                    success = false,
                    paymentUrl = null,
                    paymentId = null,
                    message = response
                )
            } else {
                // optString returns an empty string for an absent key, so a successful result may
                // still carry empty ids.
                CreateCutsPaymentResult(
                    success = true,
                    paymentUrl = json.optString("payment_url"),
                    paymentId = json.optString("payment_id"),
                    message = null
                )
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON, ends here, and the fallback text is used
            // only when the exception has no message.
            CreateCutsPaymentResult(
                success = false,
                paymentUrl = null,
                paymentId = null,
                message = e.message ?: "Ошибка создания платежа"
            )
        }
    }
}
