package com.company.product.updater;

import com.company.product.services.util.version.model.ProductVersion;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What the product tells the update flow at its start: the version being installed, whether
 * multitenancy mode is on, the master tenant's id, the query that finds an existing schema, the
 * updater's Hibernate configuration and the two Liquibase changelogs (initial schema, master
 * changelog).
 */
@Getter
@ToString
@AllArgsConstructor
public class UpdaterInitialInfo {

    private final ProductVersion productVersion;
    private final boolean multitenancyModeEnabled;
    private final String masterTenantId;
    private final String emptyCheckQuery;
    private final String configPath;
    private final String initialDbSchemaPath;
    private final String changelogDbSchemaPath;
}
