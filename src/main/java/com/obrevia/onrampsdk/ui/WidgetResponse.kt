/*
 * Wraps a StatusUpdates payload with a type label and an onramp flag.
 */
package com.obrevia.onrampsdk.ui

data class WidgetResponse(
    val type: String,
    val data: StatusUpdates,
    val isOnramp: Boolean
)
