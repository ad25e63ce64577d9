package com.company.product.updater.database.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The master database settings to store: JDBC driver class, Hibernate dialect, URL, path of the
 * embedded database (empty for an external one), user and password.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class OverwriteDatabaseSettingsRequest {

    private String driverClass;
    private String dialect;
    private String url;
    private String databasePath;
    private String user;
    private String password;

    @Override
    public String toString() {
        return "OverwriteDatabaseSettingsRequest{driverClass='" + driverClass + "', dialect='" + dialect + "', url='" + url
                + "', databasePath='" + databasePath + "', user='" + user + "'}";
    }
}
