/*
 * Holds one database's connection settings (type, host, port, database name and credentials) as a
 * mutable bean. Its Lombok setters return this, so calls can be chained.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.RenderingUtils;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Getter
@Setter
public class DatabaseSettings {

    CommonConstants.DATABASE_TYPE type;

    String host;

    Integer port;

    String databaseName;

    String username;

    String password;

    @Override
    public String toString() {
        // Every field is printed as is except the password, which passes through RenderingUtils
        // before it is appended.
        return "DatabaseSettings{\n" +
               "type=" + type +
               ", host='" + host + '\'' +
               ", port=" + port +
               ", databaseName='" + databaseName + '\'' +
               ", username='" + username + '\'' +
               ", password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
               '}';
    }
}
