package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What {@code DatabaseManagementService.runLiquibaseScripts} needs: the target database, the
 * updater's Hibernate configuration, the query that finds an existing schema, the build being
 * installed, and the two changelogs (the initial schema for an empty database and the master
 * changelog with the updates). With trackUpdateChangesets the ids of the changesets that ran are
 * collected in the change context.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunScriptsRequest {

    private DatabaseConfiguration dc;
    private boolean trackUpdateChangesets;
    private String configPath;
    private String emptyCheckQuery;
    private String currentBuild;
    private String initialDbSchemaPath;
    private String changelogDbSchemaPath;
}
