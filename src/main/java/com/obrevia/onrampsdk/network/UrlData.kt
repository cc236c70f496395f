/*
 * Inner Gson model; url stays null when the reply omits it.
 */
package com.obrevia.onrampsdk.network

import com.google.gson.annotations.SerializedName

data class UrlData(
    @SerializedName("url")
    val url: String?
)
