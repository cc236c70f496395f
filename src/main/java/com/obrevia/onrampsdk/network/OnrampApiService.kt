/*
 * Builds a query string from a JSON object of parameters, sends a GET to the generate-url endpoint
 * under baseUrl on the IO dispatcher, and returns the url field of the reply in a Result. baseUrl
 * is shared state on this singleton, so setBaseUrl affects only calls made after it. sdkFlow,
 * normally one of the flow constants, travels as the X-SDK-FLOW header. Failures of every kind
 * come back as Result.failure instead of being thrown.
 */
package com.obrevia.onrampsdk.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OnrampApiService {
    private const val TAG = "OnrampApiService"
    private var baseUrl: String = "https://api.onramp.money/sdk-apis"
    
    /**
     * Set base URL for the API
     */
    fun setBaseUrl(url: String) {
        // Dropping trailing slashes keeps the later join single-slashed: "host/api/" becomes
        // "host/api", giving "host/api/generate-url".
        baseUrl = url.trimEnd('/')
    }
    
    // Flow types
    const val FLOW_TRANSACTION = "TRANSACTION"
    const val FLOW_LOGIN = "LOGIN"
    const val FLOW_KYC = "KYC"

    suspend fun generateUrl(paramsJson: String, sdkFlow: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Parse JSON string to build query parameters
            val jsonObject = JsonParser.parseString(paramsJson).asJsonObject
            
            // Build query parameters
            val queryParams = StringBuilder()
            // Suppresses the separator before the first pair, so {"a":1,"b":2} yields "a=1&b=2".
            var first = true
            
            for ((key, value) in jsonObject.entrySet()) {
                if (!first) queryParams.append("&")
                first = false
                
                // Strings are encoded without JSON quotes, so "a b" becomes "a+b"; numbers and
                // booleans use their literal text, and a nested object {"x":1} becomes
                // "%7B%22x%22%3A1%7D".
                val encodedValue = if (value.isJsonPrimitive) {
                    // Use asString for string values to avoid adding quotes
                    val asString = value.asJsonPrimitive.let { primitive ->
                        if (primitive.isString) {
                            primitive.asString  // Get raw string without JSON quotes
                        } else {
                            primitive.toString()  // For numbers, booleans
                        }
                    }
                    URLEncoder.encode(asString, "UTF-8")
                } else {
                    // For complex types, use toString
                    URLEncoder.encode(value.toString(), "UTF-8")
                }
                queryParams.append("$key=$encodedValue")
            }
            
            // An empty parameter object still leaves a trailing "?" with nothing after it.
            val urlString = "$baseUrl/generate-url?$queryParams"
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-SDK-TYPE", "android")
            connection.setRequestProperty("X-SDK-FLOW", sdkFlow)
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            Log.d(TAG, "Request URL: $url")
            
            // Reading responseCode is what sends the request; both timeouts are 30 seconds.
            val responseCode = connection.responseCode
            Log.d(TAG, "Response Code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val response = reader.use { it.readText() }
                Log.d(TAG, "Response: $response")
                
                val gson = Gson()
                val jsonResponse = gson.fromJson(response, GenerateUrlResponse::class.java)
                
                // Gson returns null for an empty body, so each step is null-checked before the URL
                // is accepted.
                val generatedUrl = jsonResponse?.data?.url
                if (generatedUrl != null) {
                    Result.success(generatedUrl)
                } else {
                    Result.failure(Exception("URL not found in response"))
                }
            } else {
                // errorStream can be null when there is no error body, and the message then falls
                // back to "Unknown error".
                val errorReader = connection.errorStream?.let { BufferedReader(InputStreamReader(it)) }
                val errorResponse = errorReader?.use { it.readText() } ?: "Unknown error"
                Log.e(TAG, "Error Response: $errorResponse")
                Result.failure(Exception("API error: $responseCode - $errorResponse"))
            }
        } catch (e: Exception) {
            // This also covers a paramsJson that is not a JSON object, since asJsonObject throws
            // for arrays and primitives.
            Log.e(TAG, "Exception: ${e.message}", e)
            Result.failure(e)
        }
    }
}
