package com.company.product.services.oauth.util;

import com.company.product.utils.ValidationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Proof Key for Code Exchange (PKCE) utilities.
 * 
 * Implements PKCE (RFC 7636) for OAuth 2.0 public clients to mitigate
 * authorization code interception attacks. Provides secure code verifier
 * and challenge generation.
 * 
 * Security features:
 * - High-entropy code verifier generation
 * - SHA256 challenge computation
 * - Constant-time comparison for challenge verification
 */
public class PKCEUtils {

    /**
     * Shared by verifier generation, state generation and secureClear.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final String CODE_VERIFIER_ALPHABET = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    
    // Security constants
    private static final int CODE_VERIFIER_MIN_LENGTH = 43;
    /**
     * RFC 7636 verifier length bounds, in characters.
     */
    private static final int CODE_VERIFIER_MAX_LENGTH = 128;
    /**
     * Unpadded base64url gives ceil(4n/3) characters. 32 bytes give 43 characters and 64 bytes
     * give 86.
     */
    private static final int DEFAULT_CODE_VERIFIER_BYTES = 32;
    private static final int ENHANCED_CODE_VERIFIER_BYTES = 64;
    
    // Cache for performance (thread-safe)
    private static final ConcurrentMap<String, String> challengeCache = new ConcurrentHashMap<>();
    /**
     * Nothing is evicted. Once 1000 entries exist, new challenges are still computed but no longer
     * cached, until clearCache runs.
     */
    private static final int MAX_CACHE_SIZE = 1000;

    static {
        // Initialize SecureRandom with additional entropy
        byte[] seed = new byte[64];
        SECURE_RANDOM.nextBytes(seed);
        // For SecureRandom, setSeed supplements the existing seed rather than replacing it.
        SECURE_RANDOM.setSeed(seed);
    }

    /**
     * Generates a secure random code verifier.
     * 
     * @return A cryptographically secure code verifier with high entropy
     */
    public static String generateCodeVerifier() {
        return generateCodeVerifier(DEFAULT_CODE_VERIFIER_BYTES);
    }

    /**
     * Generates an enhanced security code verifier with higher entropy.
     * 
     * @return A cryptographically secure code verifier with higher entropy
     */
    public static String generateEnhancedCodeVerifier() {
        return generateCodeVerifier(ENHANCED_CODE_VERIFIER_BYTES);
    }

    /**
     * Generates a code verifier with specified entropy level.
     * 
     * @param entropyBytes Number of random bytes to generate
     * @return A cryptographically secure code verifier
     */
    public static String generateCodeVerifier(int entropyBytes) {
        // Validate entropy requirements
        if (entropyBytes < DEFAULT_CODE_VERIFIER_BYTES) {
            // Zero and negative values are raised too, so the verifier is never shorter than 43
            // characters.
            entropyBytes = DEFAULT_CODE_VERIFIER_BYTES; // Minimum 256 bits
        } else if (entropyBytes > 96) {
            // 96 bytes encode to exactly 128 characters, the RFC maximum.
            entropyBytes = 96; // Maximum keeps the verifier within 128 characters
        }

        byte[] entropy = new byte[entropyBytes];
        SECURE_RANDOM.nextBytes(entropy);
        
        // Convert to URL-safe base64
        String codeVerifier = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(entropy);
        
        // Validate length and characters (should be in the valid range since we use entropyBytes >= 32)
        // But double-check for safety
        if (!isValidCodeVerifier(codeVerifier)) {
            // Regenerate if somehow invalid (shouldn't happen with our parameters)
            return generateCodeVerifier(entropyBytes);
        }
        
        // Reached only after validation passes. A failed check regenerates with the same byte
        // count, which only the character-type rule can trigger.
        return codeVerifier;
    }

    /**
     * Generates a PKCE code challenge from a code verifier using SHA256.
     * 
     * @param codeVerifier The code verifier to hash
     * @return URL-safe base64 encoded SHA256 hash of the code verifier
     */
    public static String generateCodeChallenge(String codeVerifier) {
        // Rejects null before the lookup, since ConcurrentHashMap does not accept null keys.
        ValidationUtils.assertNotEmpty(codeVerifier, "common.error.empty.value", "codeVerifier");
        
        // Check cache first
        String cached = challengeCache.get(codeVerifier);
        if (cached != null) {
            return cached;
        }
        
        try {
            // SHA-256 yields 32 bytes, so the challenge is always 43 characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.UTF_8));
            String codeChallenge = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(hash);
            
            // Cache the result (with size limit)
            if (challengeCache.size() < MAX_CACHE_SIZE) {
                // The size check and the put are separate steps, so concurrent callers can push
                // the count slightly past the limit.
                challengeCache.put(codeVerifier, codeChallenge);
            }
            
            return codeChallenge;
            
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path is not expected in
            // practice.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Validates a code verifier according to PKCE specifications.
     * 
     * @param codeVerifier The code verifier to validate
     * @return true if the code verifier is valid, false otherwise
     */
    public static boolean isValidCodeVerifier(String codeVerifier) {
        // Returns false rather than throwing, unlike generateCodeChallenge.
        if (codeVerifier == null || codeVerifier.isEmpty()) {
            return false;
        }
        
        // Check length requirements (43-128 characters as per RFC 7636)
        int length = codeVerifier.length();
        if (length < CODE_VERIFIER_MIN_LENGTH || length > CODE_VERIFIER_MAX_LENGTH) {
            return false;
        }
        
        // Check character set (unreserved characters only)
        for (char c : codeVerifier.toCharArray()) {
            // The alphabet is the RFC 7636 unreserved set, so '+', '/' and '=' are rejected.
            if (CODE_VERIFIER_ALPHABET.indexOf(c) == -1) {
                return false;
            }
        }
        
        // Check for sufficient entropy (basic check)
        return hasAdequateEntropy(codeVerifier);
    }

    /**
     * Verifies that a code challenge matches a code verifier.
     * Uses constant-time comparison to prevent timing attacks.
     * 
     * @param codeVerifier The original code verifier
     * @param codeChallenge The code challenge to verify
     * @return true if the challenge matches the verifier, false otherwise
     */
    public static boolean verifyCodeChallenge(String codeVerifier, String codeChallenge) {
        // Only null returns false here. An empty verifier still throws from generateCodeChallenge.
        if (codeVerifier == null || codeChallenge == null) {
            return false;
        }
        
        String expectedChallenge = generateCodeChallenge(codeVerifier);
        
        // Constant-time comparison to prevent timing attacks
        return constantTimeEquals(expectedChallenge, codeChallenge);
    }

    /**
     * Securely clears code verifier and challenge from memory.
     * 
     * @param codeVerifier StringBuilder containing the code verifier
     * @param codeChallenge StringBuilder containing the code challenge
     */
    public static void secureClear(StringBuilder codeVerifier, StringBuilder codeChallenge) {
        // Each character is overwritten with a random value from 0 to 255 before truncation.
        // Strings previously built from these builders are unaffected.
        if (codeVerifier != null) {
            // Overwrite with random data
            for (int i = 0; i < codeVerifier.length(); i++) {
                codeVerifier.setCharAt(i, (char) (SECURE_RANDOM.nextInt(256)));
            }
            codeVerifier.setLength(0);
        }
        
        if (codeChallenge != null) {
            // Overwrite with random data
            for (int i = 0; i < codeChallenge.length(); i++) {
                codeChallenge.setCharAt(i, (char) (SECURE_RANDOM.nextInt(256)));
            }
            codeChallenge.setLength(0);
        }
    }

    /**
     * Generates both code verifier and challenge as a pair.
     * 
     * @param enhancedSecurity If true, use enhanced entropy generation
     * @return PKCEParameters containing the verifier and challenge
     */
    public static PKCEParameters generatePKCEParameters(boolean enhancedSecurity) {
        String codeVerifier = enhancedSecurity ? generateEnhancedCodeVerifier() : generateCodeVerifier();
        String codeChallenge = generateCodeChallenge(codeVerifier);
        
        // "S256" matches the SHA-256 hashing in generateCodeChallenge. createdAt is what isExpired
        // measures from.
        return new PKCEParameters(codeVerifier, codeChallenge, "S256", System.currentTimeMillis());
    }

    /**
     * Helper method to check if a code verifier has adequate entropy.
     * Basic entropy check based on character distribution.
     */
    private static boolean hasAdequateEntropy(String codeVerifier) {
        // A verifier made of a single character class, for example 43 lowercase letters, fails the
        // check below even when its bytes were random.
        if (codeVerifier.length() < CODE_VERIFIER_MIN_LENGTH) {
            return false;
        }
        
        // Check for reasonable distribution of character types (very simple entropy check)
        boolean hasUpper = false, hasLower = false, hasDigit = false, hasSpecial = false;
        
        for (char c : codeVerifier.toCharArray()) {
            if (c >= 'A' && c <= 'Z') hasUpper = true;
            else if (c >= 'a' && c <= 'z') hasLower = true;
            else if (c >= '0' && c <= '9') hasDigit = true;
            else if (c == '-' || c == '.' || c == '_' || c == '~') hasSpecial = true;
        }
        
        // Require at least 2 different character types for basic entropy
        int typeCount = (hasUpper ? 1 : 0) + (hasLower ? 1 : 0) + (hasDigit ? 1 : 0) + (hasSpecial ? 1 : 0);
        return typeCount >= 2;
    }

    /**
     * Constant-time string comparison to prevent timing attacks.
     */
    private static boolean constantTimeEquals(String a, String b) {
        // Two nulls compare equal; a single null does not.
        if (a == null || b == null) {
            return Objects.equals(a, b);
        }
        
        // Different lengths return at once. Only equal-length inputs go through the full loop.
        if (a.length() != b.length()) {
            return false;
        }
        
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            // The loop never exits early, and any differing character leaves a nonzero bit in
            // result.
            result |= a.charAt(i) ^ b.charAt(i);
        }
        
        return result == 0;
    }

    /**
     * Generates a cryptographically secure state parameter for OAuth flows.
     * 
     * @return A secure state parameter
     */
    public static String generateSecureState() {
        // 32 random bytes plus 13 timestamp digits make 45 bytes, which encode to exactly 60
        // characters.
        byte[] randomBytes = new byte[32];
        SECURE_RANDOM.nextBytes(randomBytes);
        
        // Append the creation timestamp
        long timestamp = System.currentTimeMillis();
        // The timestamp is written as decimal text so that extractTimestampFromState can parse the
        // trailing bytes as digits.
        byte[] timestampBytes = String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8);
        
        // Combine random bytes and timestamp
        byte[] combined = new byte[randomBytes.length + timestampBytes.length];
        System.arraycopy(randomBytes, 0, combined, 0, randomBytes.length);
        System.arraycopy(timestampBytes, 0, combined, randomBytes.length, timestampBytes.length);
        
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(combined);
    }

    /**
     * Extracts timestamp from a secure state parameter.
     * 
     * @param state The state parameter
     * @return The timestamp in milliseconds, or current time if extraction fails
     */
    public static long extractTimestampFromState(String state) {
        try {
            // Handle null or empty state
            if (state == null || state.isEmpty()) {
                // Returning the current time makes a missing state look brand new, never expired.
                return System.currentTimeMillis();
            }
            
            // Strip any prefix up to the first underscore
            String cleanState = state;
            if (state.contains("_")) {
                // The encoded text may itself contain underscores, so the whole state is tried
                // first.
                try {
                    byte[] whole = Base64.getUrlDecoder().decode(state);
                    if (whole.length >= 13) {
                        return Long.parseLong(new String(whole, whole.length - 13, 13, StandardCharsets.UTF_8));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Fall back to stripping the prefix
                }
                // When the whole state does not parse, everything before the first underscore is
                // dropped, and only the remainder is decoded.
                String[] parts = state.split("_", 2);
                if (parts.length > 1) {
                    cleanState = parts[1];
                }
            }
            
            byte[] decoded = Base64.getUrlDecoder().decode(cleanState);
            // The last 13 bytes are read as ASCII digits. Non-digit bytes throw during parsing and
            // fall back to the current time.
            if (decoded.length >= 13) { // At least 13 timestamp digits
                // Extract timestamp from the end of the byte array
                byte[] timestampBytes = new byte[13]; // Assume 13-digit timestamp
                System.arraycopy(decoded, decoded.length - 13, timestampBytes, 0, 13);
                String timestampStr = new String(timestampBytes, StandardCharsets.UTF_8);
                return Long.parseLong(timestampStr);
            }
        } catch (Exception ignored) {
            // Fall through to current time
        }
        
        // If extraction fails, return current time
        return System.currentTimeMillis();
    }

    /**
     * Clears the internal challenge cache.
     */
    public static void clearCache() {
        challengeCache.clear();
    }

    /**
     * Record class for PKCE parameters.
     */
    public record PKCEParameters(
        String codeVerifier,
        String codeChallenge, 
        String codeChallengeMethod,
        long createdAt
    ) {
        
        /**
         * Checks if these parameters are expired (older than 10 minutes).
         */
        public boolean isExpired() {
            // 600_000 ms is 10 minutes. An age of exactly 600000 ms is not yet expired.
            return System.currentTimeMillis() - createdAt > 600_000; // 10 minutes
        }
    }
}
