/*
 * Builds Apache HttpClient instances with the given timeouts and with settings taken from JVM
 * system properties. When asked, it swaps the TLS setup for one that accepts any server
 * certificate and host name.
 */
package com.company.product.utils.web;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP clients for the program's outgoing web requests.
 */
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * A client with the given timeouts (milliseconds) that uses the system proxy settings.
     *
     * @param acceptAnyCertificate accept any server certificate and host name (development and test set-ups only)
     */
    public static CloseableHttpClient createHttpClient(int connectTimeout, int socketTimeout, int connectionRequestTimeout,
                                                       boolean acceptAnyCertificate)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Timeouts are in milliseconds; for this RequestConfig, zero means no timeout and a
        // negative value leaves the system default.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .build();
        // useSystemProperties makes the client read proxy and TLS settings from JVM system
        // properties.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config);
        if (acceptAnyCertificate) {
            // Null trust material with TrustAllStrategy accepts any server chain, and the no-op
            // verifier skips the host name check; this factory replaces the one built from system
            // properties.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE));
        }
        return builder.build();
    }
}
