package com.company.product.direct.server.controller;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The RPC call running on the current thread, and the per-request nonce of the pages' content
 * security policy.
 */
public final class CallContext {

    /** Request attribute holding the nonce, so a page and its template share it. */
    public static final String NONCE_ATTRIBUTE = CallContext.class.getName() + ".nonce";

    private static final ThreadLocal<CallMetadata> CALL_METADATA = new ThreadLocal<>();
    private static final ThreadLocal<String> NONCE = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CallContext() {
    }

    /** The running call, or null outside a call. */
    public static CallMetadata getCallMetadata() {
        return CALL_METADATA.get();
    }

    public static void setCallMetadata(CallMetadata callMetadata) {
        if (callMetadata == null) {
            CALL_METADATA.remove();
        } else {
            CALL_METADATA.set(callMetadata);
        }
    }

    public static void clear() {
        CALL_METADATA.remove();
        NONCE.remove();
    }

    /**
     * The nonce of the current HTTP request (16 random bytes, Base64): made on first use and then
     * the same for the rest of the request. Outside a request, one per thread.
     */
    public static String getNonce() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            Object nonce = attributes.getAttribute(NONCE_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
            if (nonce == null) {
                nonce = newNonce();
                attributes.setAttribute(NONCE_ATTRIBUTE, nonce, RequestAttributes.SCOPE_REQUEST);
            }
            return (String) nonce;
        }
        String nonce = NONCE.get();
        if (nonce == null) {
            nonce = newNonce();
            NONCE.set(nonce);
        }
        return nonce;
    }

    private static String newNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
