/*
 * Holds at most one process-wide NfcHandler in a singleton. Registering replaces any earlier
 * handler, and unregistering clears it.
 */
package com.obrevia.onrampsdk.nfc

/**
 * NFC Manager holding the handler used for NFC passport reading
 */
object NfcManager {
    
    /**
     * Starts null, so NFC stays off until registerHandler is called.
     */
    private var nfcHandler: NfcHandler? = null
    
    /**
     * Register the NFC handler that will be used for passport reading
     */
    fun registerHandler(handler: NfcHandler) {
        nfcHandler = handler
    }
    
    /**
     * Unregister the NFC handler
     */
    fun unregisterHandler() {
        nfcHandler = null
    }
    
    /**
     * Get the registered NFC handler
     * @return The registered NFC handler or null if not available
     */
    fun getHandler(): NfcHandler? {
        return nfcHandler
    }
    
    /**
     * Check if NFC functionality is enabled
     * @return true if NFC handler is registered, false otherwise
     */
    fun isNfcEnabled(): Boolean {
        // NFC counts as enabled purely because a handler is present.
        return nfcHandler != null
    }
}
