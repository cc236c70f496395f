/*
 * Stand-in for the NFC passport library io.udentify.android.nfc, which no registry here serves.
 * It holds only the members that NfcReader uses; the README names it. The credentials carry what
 * the stand-in reader needs to open a chip: the document number, birth date and expiry date.
 */
package io.udentify.android.nfc

class ApiCredentials(
    val mrzDocNo: String,
    val mrzBirthDate: String,
    val mrzExpireDate: String,
    val autoTriggering: Boolean,
) {
    class Builder {
        private var docNo = ""
        private var birthDate = ""
        private var expireDate = ""
        private var autoTriggering = false

        fun mrzDocNo(value: String) = apply { docNo = value }
        fun mrzBirthDate(value: String) = apply { birthDate = value }
        fun mrzExpireDate(value: String) = apply { expireDate = value }
        fun enableAutoTriggering(value: Boolean) = apply { autoTriggering = value }

        // The stand-in checks nothing with a server, so these settings are taken and not kept.
        fun serverUrl(value: String) = this
        fun transactionID(value: String) = this
        fun isActiveAuthenticationEnabled(value: Boolean) = this
        fun isPassiveAuthenticationEnabled(value: Boolean) = this

        fun build() = ApiCredentials(docNo, birthDate, expireDate, autoTriggering)
    }
}

/**
 * What the stand-in reads off the chip.
 */
data class CardData(val documentNumber: String, val birthDate: String, val expireDate: String)
