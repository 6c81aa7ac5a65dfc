/*
 * Pins a TLS server by certificate fingerprint. The expected value is normalised once in the
 * constructor. checkServerTrusted accepts a chain only when the SHA-256 hash of its first
 * certificate matches that value, and client certificates are refused outright.
 */
package com.pelmelin;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class FingerprintTrustManager implements X509TrustManager {
    private final String expectedFingerprint;

    public FingerprintTrustManager(String fingerprint) {
        // Colons are stripped and letters uppercased, so "ab:cd" becomes "ABCD". A null
        // fingerprint throws here.
        this.expectedFingerprint = fingerprint.replaceAll(":", "").toUpperCase();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Клиентские сертификаты не поддерживаются
        throw new UnsupportedOperationException("Client certificates not supported");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Certificate chain is empty");
        }

        // Only the certificate at index 0 is compared.
        X509Certificate serverCert = chain[0];
        String actualFingerprint = getFingerprint(serverCert);

        // A mismatch or an empty chain fails with CertificateException, which makes the TLS
        // handshake fail.
        if (!actualFingerprint.equalsIgnoreCase(expectedFingerprint)) {
            throw new CertificateException("fingerprint_mismatch");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Hashes the DER encoding and writes each byte as two uppercase hex digits, giving 64
     * characters with no separators. Any failure is rethrown as CertificateException.
     */
    private String getFingerprint(X509Certificate cert) throws CertificateException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getEncoded());
            
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new CertificateException("Failed to calculate fingerprint", e);
        }
    }
}
