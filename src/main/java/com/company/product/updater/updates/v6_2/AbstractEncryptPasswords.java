package com.company.product.updater.updates.v6_2;

import com.company.product.PlatformConstants;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.ibm.icu.text.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Abstract liquibase custom task to encrypt tables' columns.
 */
public abstract class AbstractEncryptPasswords extends AbstractCustomTaskChange {

  /**
   * Length used in VARBINARY(n) for the temporary column; the PostgreSQL BYTEA form takes no
   * length.
   */
  public static final int    DEFAULT_COLUMN_LENGTH                   = 512;

  /**
   * Encrypts passwords(String format) from a specific column and puts in a binary column.
   * 
   * @param dbConn
   *          db connection.
   * @param table
   *          table to encrypt.
   * @param column
   *          column to encrypt.
   * @param newColumnLength
   *          new length of the column/
   * @param nullable
   *          if column is nullable.
   * @param mekPass
   *          master encryption key password.
   * @throws SQLException
   *           if an error occurred
   */
  protected void processColumn(Connection dbConn, String table, String column, int newColumnLength, boolean nullable, String mekPass) throws SQLException {
    // The order matters. The temp column must exist before it is filled, and the plaintext column
    // is dropped only after every row is encrypted. The rename then gives the binary column the
    // original name, so callers keep using the same column name.
    log("processing " + table + "->" + column);
    // The product name decides whether the temp column is VARBINARY or BYTEA.
    String databaseProductName = dbConn.getMetaData().getDatabaseProductName();
    createTempColumn(databaseProductName, dbConn, table, column, newColumnLength, nullable);
    encryptColumnData(dbConn, table, column, mekPass);
    dropColumn(dbConn, table, column);
    renameTempColumn(dbConn, table, column);
  }

  /**
   * Creates temporary column to store encrypted passwords.
   * 
   * @param databaseProductName
   *          name of database.
   * @param dbConn
   *          database connection.
   * @param table
   *          table to add column.
   * @param column
   *          column to create.
   * @param newColumnLength
   *          length of the column.
   * @param nullable
   *          if column is nullable.
   * @throws SQLException
   *           when a database exception occured.
   */
  private void createTempColumn(String databaseProductName, Connection dbConn, String table, String column, int newColumnLength, boolean nullable) throws SQLException {
    String sql;

    // PostgreSQL has no VARBINARY type, it uses BYTEA instead
    sql = MessageFormat.format("alter table {0} add {1}Temp VARBINARY({4}) {2} default {3}",
        table, column, (nullable ? "NULL" : "NOT NULL"), (nullable ? "NULL" : "''"), String.valueOf(newColumnLength));
    // Compared case-insensitively. The length argument is still passed but this pattern has no
    // {4}, so it is ignored.
    if (databaseProductName.equalsIgnoreCase("postgresql")) {
      sql = MessageFormat.format("alter table {0} add {1}Temp BYTEA {2} default {3}",
          table, column, (nullable ? "NULL" : "NOT NULL"), (nullable ? "NULL" : "''"), String.valueOf(newColumnLength));
    }
    CallableStatement addColumnCall = dbConn.prepareCall(sql);
    addColumnCall.execute();
    addColumnCall.close();
  }

  /**
   * Encrypts passwords(String format) from a specific column and puts in a binary column.
   * 
   * @param dbConn
   *          db connection
   * @param table
   *          table to encrypt.
   * @param column
   *          column to encrypt.
   * @param encryptionPassword
   *          db encryption password.
   * @throws SQLException
   *           when a database exception occurred.
   */
  private void encryptColumnData(Connection dbConn, String table, String column, String encryptionPassword) throws SQLException {
    // The table must have an id column, which is used below to write each encrypted value back to
    // its own row.
    CallableStatement encryptCall = dbConn.prepareCall(MessageFormat.format("select id, {0} from {1}", column, table));
    boolean hasResult = encryptCall.execute();
    if (!hasResult || encryptCall.getResultSet() == null) {
      encryptCall.close();
      return;
    }
    ResultSet rs = encryptCall.getResultSet();
    String query = MessageFormat.format("update {0} set {1}Temp = ? where id = ?", table, column);

    while (rs.next()) {
      long id = rs.getLong(1);
      String password = rs.getString(2);
      // Null values are skipped, so their temp cell keeps the column default (NULL, or '' when not
      // nullable).
      if (password == null) {
        continue;
      }
      byte[] encrypted = null;
      try {
        // Encrypt and decrypt must use the same salt, algorithm and password. A failed round-trip
        // check is only logged, and the row is still written.
        encrypted = EncryptionUtils.encrypt(password.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBFKoilATO013Tpv556WtsMPH-OSC-IC", encryptionPassword);
        // check if encryption is right.
        byte[] decrypted = EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBFKoilATO013Tpv556WtsMPH-OSC-IC", encryptionPassword);
        String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);
        if (!decryptedStr.equals(password)) {
          log("decryption check failed: " + table + "->" + column);
        }
      } catch (EncryptionException e) {
        throw new SQLException("encryption failed: " + table + "->" + column, e);
      }
      // One update per row, matched by id.
      try (PreparedStatement stmt = dbConn.prepareStatement(query)) {
        stmt.setBytes(1, encrypted);
        stmt.setLong(2, id);
        stmt.executeUpdate();
      }
    }
    rs.close();
    encryptCall.close();
  }

  /**
   * Drops column passed
   * 
   * @param dbConn
   *          database connection.
   * @param table
   *          table name
   * @param column
   *          column to delete.
   * @throws SQLException
   *           when a database exception occurred.
   */
  private void dropColumn(Connection dbConn, String table, String column) throws SQLException {
    CallableStatement dropColumnCall = dbConn.prepareCall(MessageFormat.format("alter table {0} drop column {1}", table, column));
    dropColumnCall.execute();
    dropColumnCall.close();
  }

  /**
   * renames temporary column(encrypted values) into passwords.
   * 
   * @param dbConn
   *          database connection.
   * @param table
   *          table name.
   * @param column
   *          column old name.
   * @throws SQLException
   *           when a database exception occurred.
   */
  private void renameTempColumn(Connection dbConn, String table, String column) throws SQLException {
    // {1} appears twice. For column "password" this renames "passwordTemp" to "password".
    String sql = MessageFormat.format("alter table {0} rename column {1}Temp to {1}", table, column);
    CallableStatement dropColumnCall = dbConn.prepareCall(sql);
    dropColumnCall.execute();
    dropColumnCall.close();
  }
}
