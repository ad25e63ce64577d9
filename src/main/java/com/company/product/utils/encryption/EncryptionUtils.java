package com.company.product.utils.encryption;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

/**
 * Password based encryption of values kept in the database and settings file, key derivation for
 * transporter connections, and checks of backup encryption metadata.
 */
public final class EncryptionUtils {

    /** Iterations of the password based key derivation. */
    private static final int PBE_ITERATIONS = 1000;
    /** Iterations and length of the derived pre-shared keys. */
    private static final int PSK_ITERATIONS = 10000;
    private static final int PSK_KEY_BITS = 256;

    private static final Provider PROVIDER;

    static {
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (p == null) {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
        }
        PROVIDER = p;
    }

    private EncryptionUtils() {
    }

    /**
     * Encrypts the data with a key derived from the password and salt by the named PBE algorithm
     * (for example "PBEWithSHA256And256BitAES-CBC-BC").
     */
    public static byte[] encrypt(byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        return crypt(Cipher.ENCRYPT_MODE, data, salt, algorithm, password);
    }

    /** Reverts {@link #encrypt}; the same salt, algorithm and password are needed. */
    public static byte[] decrypt(byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        return crypt(Cipher.DECRYPT_MODE, data, salt, algorithm, password);
    }

    private static byte[] crypt(int mode, byte[] data, String salt, String algorithm, String password) throws EncryptionException {
        if (data == null) {
            throw new EncryptionException("no data");
        }
        if (password == null) {
            throw new EncryptionException("no encryption password");
        }
        try {
            byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, PROVIDER);
            SecretKey key = factory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
            cipher.init(mode, key, new PBEParameterSpec(saltBytes, PBE_ITERATIONS));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " with " + algorithm, e);
        }
    }

    /**
     * The pre-shared key of a transporter (or IO filter): 32 bytes derived by PBKDF2-HMAC-SHA256
     * from the master password, salted with the component's uuid.
     */
    public static byte[] generatePresharedKey(String uuid, String password) throws EncryptionException {
        if (uuid == null || password == null) {
            throw new EncryptionException("uuid and password are needed for a pre-shared key");
        }
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), uuid.getBytes(StandardCharsets.UTF_8), PSK_ITERATIONS, PSK_KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * An encrypted backup whose key material (salt, IV and password hash) is in its metadata: it
     * can be opened once the password is given.
     */
    public static boolean isExistingEncryptionCondition(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption()
                && StringUtils.isNotEmpty(info.getSalt())
                && StringUtils.isNotEmpty(info.getIv())
                && StringUtils.isNotEmpty(info.getHash());
    }

    /** No KMS key is recorded (key id, encrypted hash, account and region all empty). */
    public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo info) {
        return info == null || (StringUtils.isEmpty(info.getKmsUuid())
                && StringUtils.isEmpty(info.getKHash())
                && StringUtils.isEmpty(info.getAccountUuid())
                && StringUtils.isEmpty(info.getRegionUuid()));
    }

    /**
     * Marked as encrypted but its key material is incomplete, so it can never be decrypted.
     */
    public static boolean isCorruptedSavepoint(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption() && !isExistingEncryptionCondition(info)
                && isEmptyKmsKeyInfo(info);
    }
}
