/*
 * Seeds the SETTINGS table with four system entries: the product version, the multitenant flag, an
 * alive timestamp and an encrypted test value. Each goes through
 * insertProductConfigurationProperty, and an insert that reports no generated key aborts the
 * change with a CustomChangeException, so a later entry is written only after every earlier one
 * succeeded. The test value is produced by encrypting a fixed plaintext with the database
 * encryption key read from the userdata settings.
 */
package com.company.product.updater.updates.v10_6;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;

public class InsertProductConfiguration extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            String version = VersionService.getProductVersion().getVersion();
            boolean created = insertProductConfigurationProperty(conn, "system.product.version", version);
            if (!created) throw new CustomChangeException("cannot insert a product version into database");
            log("InsertProductConfiguration: inserted a product version: " + version);

            // Stored as the text "true" or "false".
            String mt = Boolean.toString(VersionService.isMultitenantMode());
            created = insertProductConfigurationProperty(conn, "system.mt", mt);
            if (!created) throw new CustomChangeException("cannot insert a multi tenancy mode into database");
            log("InsertProductConfiguration: inserted a multi tenanancy mode: " + mt);

            // Seconds since the Unix epoch via integer division of milliseconds, e.g. 5999 ms
            // becomes "5", stored as decimal text.
            String now = String.valueOf(DateTime.now().getMillis() / 1000);
            created = insertProductConfigurationProperty(conn, "system.product.alive", now);
            if (!created) throw new CustomChangeException("cannot insert a product alive timestamp into database");
            log("InsertProductConfiguration: inserted a product alive timestamp: " + now);

            // prepare the userdata settings so the database encryption key can be read
            UserdataSettingsServiceImpl.setup();
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            String key = userdataSettingsService.getValue("database.encryption.key");
            // The stored key is Base64 text; decoding it and reading the bytes as UTF-8 gives the
            // password string handed to createEncryptedTestValue.
            String databaseEncryptionPassword = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
            String encryptedValue = createEncryptedTestValue(databaseEncryptionPassword);
            created = insertProductConfigurationProperty(conn, "system.encryption.test", encryptedValue);
            if (!created) throw new CustomChangeException("cannot insert a encrypted test value into database");
            log("InsertProductConfiguration: inserted an encrypted test value: " + encryptedValue);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Encrypts a fixed plaintext with the given password, the shared DATABASE_ENCRYPTION_SALT and
     * a password-based SHA-256 / 256-bit AES-CBC scheme, then returns the ciphertext as Base64
     * text; being static, it needs no instance and no database connection.
     */
    public static String createEncryptedTestValue(String databaseEncryptionPassword) throws EncryptionException {
        // generate an encrypted value for encryption test purpose
        final byte[] encryptedPasswordValue = EncryptionUtils.encrypt("aC7xn3.$".getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                databaseEncryptionPassword);
        return Base64.encodeBase64String(encryptedPasswordValue);
    }

    /**
     * Inserts one NAME/VALUE row with bound parameters and reports success by whether the driver
     * returns a generated key, not by the update count, so false means no key came back and the
     * caller aborts.
     */
    private boolean insertProductConfigurationProperty(final Connection conn, final String key, final String value) throws SQLException {
        boolean created = false;

        String insertSql = "insert into SETTINGS (NAME, VALUE) values(?, ?)";
        try(PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();

            ResultSet rs = statement.getGeneratedKeys();
            if (rs.next()) {
                created = true;
            }
        }
        return created;
    }
}
