package com.company.product.utils.certificate;

/**
 * The one lock that every reader and writer of the server's certificate files and keystores
 * synchronizes on, so an install never races a read or another install.
 */
public final class CertificateMaterialLock {

    private static final Object LOCK = new Object();

    private CertificateMaterialLock() {
    }

    public static Object get() {
        return LOCK;
    }
}
