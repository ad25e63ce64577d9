/*
 * Keeps OAuth client credentials in memory under caller-chosen string keys, typically from
 * generateKey, and treats any entry older than ten minutes as gone. Each store method checks the
 * key, builds a credentials object whose constructor validates and trims its inputs, then puts it
 * into a ConcurrentHashMap, replacing any entry under that key. Reads check age on the way out, so
 * expired entries are dropped and reported as null, and retrieveAndRemoveCredentials takes an
 * entry out in one atomic step for single use. A daemon thread started in the constructor sweeps
 * expired entries every two minutes until shutdown stops it when the bean is destroyed.
 */
package com.company.product.services.oauth.core;

import com.company.product.utils.ValidationUtils;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.springframework.stereotype.Service;

/**
 * Duration-based, thread safe storage for OAuth client credentials.
 */
@Service
public class OAuthCredentialsStore {
    /**
     * Age limit measured from creation, not last access: an entry is still returned at exactly
     * 600000 ms old and is expired at 600001 ms.
     */
    private static final long CREDENTIAL_TIMEOUT_MS = 600000; // 10 minutes
    /**
     * Used as both the initial delay and the period, so an expired entry that nobody reads can
     * stay in the map up to about two minutes past its expiry.
     */
    private static final long CLEANUP_INTERVAL_MINUTES = 2; // 2 minutes

    /**
     * Shared by request threads and the cleanup thread; ConcurrentHashMap lets the sweep iterate
     * while other threads put and remove without ConcurrentModificationException.
     */
    private final Map<String, OAuthCredentials> credentialsStore = new ConcurrentHashMap<>();
    /**
     * Daemon thread, so a store that never gets shutdown called does not keep the JVM from
     * exiting.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "OAuth-Credentials-Cleanup");
        t.setDaemon(true);
        return t;
    });

    /**
     * Base class for OAuth credentials.
     */
    public static class OAuthCredentials {
        @Getter
        protected final String clientId;
        @Getter
        protected final String clientSecret;
        @Getter
        protected final String clientCertificate;
        @Getter
        protected final String redirectUri;
        @Getter
        protected final boolean useCertificate;
        /**
         * Creation time in epoch milliseconds, set once in the constructor and used only for
         * expiry checks.
         */
        @Getter
        protected final long timestamp;

        /**
         * Secret mode: certificate is passed as null and useCertificate as false, so the secret
         * must be non-blank.
         */
        public OAuthCredentials(String clientId, String clientSecret, String redirectUri) {
            this(clientId, clientSecret, null, redirectUri, false);
        }

        /**
         * clientId, redirectUri and whichever of secret or certificate the flag selects must be
         * non-null and not blank, or IllegalArgumentException is thrown; the unselected one is
         * stored as null even if a value was given.
         */
        public OAuthCredentials(String clientId, String clientSecret, String clientCertificate, String redirectUri, boolean useCertificate) {
            // Validate and trim inputs
            this.clientId = validateAndTrim(clientId, "clientId");
            this.redirectUri = validateAndTrim(redirectUri, "redirectUri");

            // Store either secret or certificate, not both
            this.useCertificate = useCertificate;
            // Example: useCertificate true with certificate "  abc " stores "abc" and a null
            // secret, whatever secret was passed.
            if (useCertificate) {
                this.clientCertificate = validateAndTrim(clientCertificate, "clientCertificate");
                this.clientSecret = null;
            } else {
                this.clientSecret = validateAndTrim(clientSecret, "clientSecret");
                this.clientCertificate = null;
            }

            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Strictly greater than: with timestamp 1000 and timeout 600000, a check at 601000 gives
         * 600000 and is not expired, one at 601001 is.
         */
        public boolean isExpired(long timeoutMs) {
            return System.currentTimeMillis() - timestamp > timeoutMs;
        }

        /**
         * Whitespace-only input such as "   " counts as empty; the message names the field, e.g.
         * "clientId cannot be null or empty".
         */
        private static String validateAndTrim(String value, String fieldName) {
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException(fieldName + " cannot be null or empty");
            }
            return value.trim();
        }
    }

    /**
     * Google OAuth credentials with PKCE support.
     */
    public static class GoogleOAuthCredentials extends OAuthCredentials {
        @Getter
        private final String state;
        @Getter
        private final String codeVerifier;

        /**
         * state and codeVerifier are stored as given, with no null check or trimming, unlike the
         * fields validated by the base constructor.
         */
        public GoogleOAuthCredentials(String clientId, String clientSecret, String redirectUri, String state, String codeVerifier) {
            super(clientId, clientSecret, redirectUri);
            this.state = state;
            this.codeVerifier = codeVerifier;
        }
    }

    /**
     * Microsoft 365 OAuth credentials with tenant ID, PKCE, and certificate support.
     */
    public static class Microsoft365OAuthCredentials extends OAuthCredentials {
        @Getter
        private final String tenantId;
        @Getter
        private final String state;
        @Getter
        private final String codeVerifier;

        // Constructor with client secret
        public Microsoft365OAuthCredentials(String clientId, String clientSecret, String redirectUri,
                                          String tenantId, String state, String codeVerifier) {
            super(clientId, clientSecret, redirectUri);
            this.tenantId = tenantId;
            this.state = state;
            this.codeVerifier = codeVerifier;
        }

        // Constructor with certificate support
        public Microsoft365OAuthCredentials(String clientId, String clientSecret, String clientCertificate, String redirectUri,
                                          String tenantId, String state, String codeVerifier, boolean useCertificate) {
            // The flag decides whether clientSecret or clientCertificate must be present;
            // tenantId, state and codeVerifier are stored unchecked.
            super(clientId, clientSecret, clientCertificate, redirectUri, useCertificate);
            this.tenantId = tenantId;
            this.state = state;
            this.codeVerifier = codeVerifier;
        }
    }

    /**
     * scheduleAtFixedRate suppresses all later runs once a run throws, which is why
     * cleanupExpiredCredentials catches every exception.
     */
    public OAuthCredentialsStore() {
        // Schedule periodic cleanup of expired credentials
        cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredCredentials,
                CLEANUP_INTERVAL_MINUTES,
                CLEANUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES);
    }

    /**
     * Generate a new unique key for storing credentials.
     */
    public String generateKey() {
        // Random UUID string, so keys from separate calls do not collide in practice; the caller
        // passes it back to store and read.
        return UUID.randomUUID().toString();
    }

    /**
     * Store OAuth credentials under the given key.
     */
    public void storeCredentials(String key, String clientId, String clientSecret, String redirectUri) {
        // Key is checked before the credentials are built; the later put replaces any entry
        // already under this key, and its new timestamp restarts the ten-minute limit.
        validateKey(key);
        OAuthCredentials credentials = new OAuthCredentials(clientId, clientSecret, redirectUri);
        credentialsStore.put(key, credentials);
    }

    /**
     * Store Google OAuth credentials with PKCE support.
     */
    public void storeGoogleCredentials(String key, String clientId, String clientSecret, String redirectUri,
                                     String state, String codeVerifier) {
        validateKey(key);
        GoogleOAuthCredentials credentials = new GoogleOAuthCredentials(clientId, clientSecret, redirectUri, state, codeVerifier);
        credentialsStore.put(key, credentials);
    }

    /**
     * Store Microsoft 365 OAuth credentials with tenant ID and PKCE support.
     */
    public void storeMicrosoft365Credentials(String key, String clientId, String clientSecret, String redirectUri,
                                           String tenantId, String state, String codeVerifier) {
        validateKey(key);
        Microsoft365OAuthCredentials credentials = new Microsoft365OAuthCredentials(clientId, clientSecret, redirectUri, tenantId, state, codeVerifier);
        credentialsStore.put(key, credentials);
    }

    /**
     * Store Microsoft 365 OAuth credentials with certificate support, tenant ID and PKCE support.
     */
    public void storeMicrosoft365Credentials(String key, String clientId, String clientSecret, String clientCertificate,
                                           String redirectUri, String tenantId, String state, String codeVerifier,
                                           boolean useCertificate) {
        validateKey(key);
        Microsoft365OAuthCredentials credentials = new Microsoft365OAuthCredentials(clientId, clientSecret, clientCertificate,
            redirectUri, tenantId, state, codeVerifier, useCertificate);
        credentialsStore.put(key, credentials);
    }

    /**
     * Retrieve and remove OAuth credentials (single use).
     */
    public OAuthCredentials retrieveAndRemoveCredentials(String key) {
        // ConcurrentHashMap throws NullPointerException on null keys, so null is answered here
        // with null, the same as a missing key.
        if (key == null) {
            return null;
        }
        return getCredentialsInternal(key, true);
    }

    /**
     * Retrieve OAuth credentials without removing them.
     */
    public OAuthCredentials getCredentials(String key) {
        if (key == null) {
            return null;
        }
        return getCredentialsInternal(key, false);
    }

    /**
     * Retrieve Google OAuth credentials with PKCE support.
     */
    public GoogleOAuthCredentials getGoogleCredentials(String key) {
        // Uses the non-removing read, so the entry stays available after this call.
        OAuthCredentials credentials = getCredentials(key);
        // An entry of a different subtype yields null, indistinguishable from a missing or expired
        // one.
        return credentials instanceof GoogleOAuthCredentials ? (GoogleOAuthCredentials) credentials : null;
    }

    /**
     * Retrieve Microsoft 365 OAuth credentials with tenant ID, PKCE support.
     */
    public Microsoft365OAuthCredentials getMicrosoft365Credentials(String key) {
        OAuthCredentials credentials = getCredentials(key);
        return credentials instanceof Microsoft365OAuthCredentials ? (Microsoft365OAuthCredentials) credentials : null;
    }

    /**
     * Remove credentials by key.
     */
    public void removeCredentials(String key) {
        // Null is skipped because ConcurrentHashMap.remove throws on a null key.
        if (key != null) {
            credentialsStore.remove(key);
        }
    }

    /**
     * Get the current count of stored credentials.
     */
    public int getCredentialsCount() {
        // Includes expired entries the sweep has not yet removed.
        return credentialsStore.size();
    }

    /**
     * Clear all credentials.
     */
    public void clearAll() {
        credentialsStore.clear();
    }

    /**
     * Internal method to get credentials with optional removal.
     */
    private OAuthCredentials getCredentialsInternal(String key, boolean remove) {
        // With remove true the entry leaves the map before the expiry check, and
        // ConcurrentHashMap.remove is atomic, so of two concurrent callers with the same key only
        // one receives it.
        OAuthCredentials credentials = remove ? credentialsStore.remove(key) : credentialsStore.get(key);

        // Check if credentials have expired
        if (credentials != null && credentials.isExpired(CREDENTIAL_TIMEOUT_MS)) {
            if (!remove) {
                // Two-argument remove deletes only if the key still maps to this same object, so a
                // fresh entry stored meanwhile under the key survives.
                credentialsStore.remove(key, credentials); // Remove expired credentials
            }
            return null;
        }

        return credentials;
    }

    private void cleanupExpiredCredentials() {
        try {
            int removedCount = 0;
            // The iterator is weakly consistent: entries added or replaced during the sweep may or
            // may not be seen, and it never throws on concurrent change.
            for (Map.Entry<String, OAuthCredentials> entry : credentialsStore.entrySet()) {
                if (entry.getValue().isExpired(CREDENTIAL_TIMEOUT_MS)) {
                    credentialsStore.remove(entry.getKey(), entry.getValue());
                    removedCount++;
                }
            }

            if (removedCount > 0) {
                System.out.println("OAuth Credentials Store: Cleaned up " + removedCount + " expired credentials");
            }
        } catch (Exception e) {
            // Catching here keeps one failed sweep from cancelling the schedule.
            System.err.println("OAuth Credentials Store: Error during cleanup: " + e.getMessage());
        }
    }

    /**
     * Validate that the key is not empty.
     */
    private void validateKey(String key) {
        ValidationUtils.assertNotEmpty(key, "common.error.empty.value", new Object[]{"key"});
    }

    /**
     * Cleanup executor on shutdown.
     */
    @PreDestroy
    public void shutdown() {
        // Stops new runs, gives a running sweep up to 5 seconds to finish, then interrupts it.
        cleanupExecutor.shutdown();
        try {
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            // Restores the interrupt flag cleared by awaitTermination so the calling thread can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
