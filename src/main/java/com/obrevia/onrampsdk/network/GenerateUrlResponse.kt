/*
 * Gson envelope whose nullable data field holds the generated URL wrapper.
 */
package com.obrevia.onrampsdk.network

import com.google.gson.annotations.SerializedName

data class GenerateUrlResponse(
    @SerializedName("data")
    val data: UrlData?
)
