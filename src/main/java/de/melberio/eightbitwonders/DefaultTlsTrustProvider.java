package de.melberio.eightbitwonders;

import android.content.Context;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts: the system's certificate authorities.
 */
final class DefaultTlsTrustProvider extends TlsTrustProvider {
    @Override
    TrustManager createTrustManager(Context context, URL url) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // no platform trust store: the connection keeps its default
        }
        return null;
    }

    @Override
    boolean isAvailable(Context context) {
        return true;
    }

    @Override
    void configure(Context context) {
    }
}
