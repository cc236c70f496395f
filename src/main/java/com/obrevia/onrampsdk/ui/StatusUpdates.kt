/*
 * Holds one status message with optional fiat amount, crypto amount, coin rate and payment method.
 */
package com.obrevia.onrampsdk.ui

data class StatusUpdates(
    val msg: String? = null,
    val fiatAmount: Int? = null,
    val cryptoAmount: String? = null,
    val coinRate: Double? = null,
    val paymentMethod:String? = null,
)
