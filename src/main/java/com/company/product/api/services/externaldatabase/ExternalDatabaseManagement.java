package com.company.product.api.services.externaldatabase;

import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseApplyDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseResultDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.ExternalDatabaseTargetDto;

/**
 * The console's access to the product database: which database is in use, testing an external
 * (PostgreSQL) database, and switching or migrating the product to it.
 */
public interface ExternalDatabaseManagement {

	/**
	 * The database in use; for an external one its server, database and user (never the password).
	 */
	ExternalDatabaseSettingsDto getCurrentSettings() throws ExternalDatabaseManagementException;

	/**
	 * Whether the product uses an external database instead of the embedded one.
	 */
	boolean isExternalDatabaseUsed() throws ExternalDatabaseManagementException;

	/**
	 * Tests that the product can use the database: connection, server version, permissions and,
	 * for a database holding product data, its compatibility.
	 */
	ExternalDatabaseResultDto testConnection(ExternalDatabaseSettingsDto settings) throws ExternalDatabaseManagementException;

	/**
	 * What the target database holds: whether it exists, is empty and fits this product.
	 */
	ExternalDatabaseTargetDto checkTargetDatabase(ExternalDatabaseSettingsDto settings) throws ExternalDatabaseManagementException;

	/**
	 * Switches to the database (SWITCH), migrates the current data into it (MIGRATE) or only
	 * updates the stored connection settings (UPDATE). Switch and migration continue in the
	 * background; {@link #getSwitchDatabaseState()} follows them.
	 */
	ExternalDatabaseResultDto applySettings(ExternalDatabaseApplyDto request) throws ExternalDatabaseManagementException;

	/**
	 * State of the last switch or migration.
	 */
	ExternalDatabaseStateDto getSwitchDatabaseState() throws ExternalDatabaseManagementException;
}
