/*
 * Holds the process-wide trust provider and a flag telling whether the platform lacks TLSv1.3.
 * getInstance creates a DefaultTlsTrustProvider on first use and sets the flag from a probe.
 */
package de.melberio.eightbitwonders;

import android.content.Context;

import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

abstract class TlsTrustProvider {
    private static DefaultTlsTrustProvider instance = null;
    private boolean legacyTls = false;

    abstract TrustManager createTrustManager(Context context, URL url);

    abstract boolean isAvailable(Context context);

    abstract void configure(Context context);

    static TlsTrustProvider getInstance() {
        if (instance == null) {
            instance = new DefaultTlsTrustProvider();
            // Without TLSv1.3 support the legacy handling is used
            try {
                // Only the lookup matters; the returned context is discarded.
                SSLContext.getInstance("TLSv1.3");
                instance.setLegacyTls(false);
            } catch (NoSuchAlgorithmException e) {
                instance.setLegacyTls(true);
            }
        }
        return instance;
    }

    boolean isLegacyTls() {
        return this.legacyTls;
    }

    protected void setLegacyTls(boolean legacyTls) {
        this.legacyTls = legacyTls;
    }
}
