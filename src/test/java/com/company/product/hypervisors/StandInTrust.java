package com.company.product.hypervisors;

import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust in an HTTPS stand-in's self-signed certificate for the program inside the test JVM while a test runs: its
 * trust store (PKCS12, password "changeit") becomes the JVM's (which the SDKs' own HTTP clients read when they are
 * built) and HttpsURLConnection's default; close() restores both.
 */
public final class StandInTrust implements AutoCloseable {

    private static final String[] KEYS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
    private final String[] previous = new String[KEYS.length];
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public StandInTrust(Path trustStore) throws Exception {
        String[] values = {trustStore.toString(), "PKCS12", "changeit"};
        for (int i = 0; i < KEYS.length; i++) {
            previous[i] = System.setProperty(KEYS[i], values[i]);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Override
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        for (int i = 0; i < KEYS.length; i++) {
            if (previous[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], previous[i]);
            }
        }
    }
}
