/*
 * Context extensions telling whether the device has an NFC adapter and whether it is on.
 */
package com.obrevia.onrampsdk.utils

import android.content.Context
import android.nfc.NfcAdapter

fun Context.hasNfc(): Boolean = NfcAdapter.getDefaultAdapter(this) != null

fun Context.isNfcEnabled(): Boolean {
    val adapter = NfcAdapter.getDefaultAdapter(this)
    return adapter?.isEnabled ?: false
}
