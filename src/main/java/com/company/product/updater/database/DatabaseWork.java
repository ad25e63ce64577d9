package com.company.product.updater.database;

import java.sql.Connection;

/**
 * A piece of work that {@link DatabaseManagementService#runCustomUpdate} runs on a connection it
 * opens (and commits and closes) for it.
 */
@FunctionalInterface
public interface DatabaseWork {

    void execute(Connection connection) throws Exception;
}
