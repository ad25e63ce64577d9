package com.company.product.utils.encryption;

/**
 * Encrypting or decrypting failed (unknown algorithm, wrong password, damaged data).
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
