/*
 * Holds the TLS pieces the config client uses: a context on the platform's default certificate
 * authorities, and OkHttp's standard host name check. Nothing is kept between calls, so each
 * getSslContext() builds a new context.
 */
package com.transsion.monitor.util;

import android.support.annotation.Nullable;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS settings for the config client: the platform's default trust, and host names checked
 * against the certificate as OkHttp checks them by default.
 */
public class SslHelper {

    public static final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

    /**
     * A TLS context on the platform's default trust managers, or null when none can be built.
     */
    @Nullable
    public static SSLContext getSslContext() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default certificate store.
            factory.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; a null SecureRandom takes
            // the default source.
            sslContext.init(null, factory.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // The exception is dropped, so callers see only null and must fall back themselves.
            return null;
        }
    }

}
