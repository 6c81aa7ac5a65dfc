/*
 * Callbacks for a connection opening, closing, and a certificate fingerprint mismatch.
 */
package com.pelmelin;

public interface ConnectionListener {
    public void onConnected();
    public void onDisconnected() throws Exception;
    public void onFingerprintMismatch();
}
