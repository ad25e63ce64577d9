/*
 * Describes MS SQL backups to the generic item-level recovery layer: which database file extension
 * marks an application backup, which numeric item types map to which model classes, and which
 * class counts as a container. Every method returns a fixed value or throws, so an instance holds
 * no state. Search attribute lookups go to the MS SQL constants, while download options and list
 * filtering are not offered.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.mssql.MsSqlConstants;
import com.company.product.api.plugin.features.olr.mssql.model.Database;
import com.company.product.api.plugin.features.olr.mssql.model.Folder;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * MS SQL application recovery integration.
 */
@Service
public class MsSqlRecoveryIntegration implements RecoveryIntegration {
    @Override
    public List<String> getSupportedAppDbExtensions() {
        // The extension is written in lower case without a leading dot, and MDF data files are the
        // only kind listed.
        return CollectionUtils.arl("mdf");
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Each of the four numeric item types maps to its own model class, and the keys are Float
        // constants from FlrConstants.
        return CollectionUtils.map(
                FlrConstants.TYPE_MS_SQL_FOLDER, Folder.class,
                FlrConstants.TYPE_MS_SQL_TABLE, Table.class,
                FlrConstants.TYPE_MS_SQL_RECORD, com.company.product.api.plugin.features.olr.mssql.model.Record.class,
                FlrConstants.TYPE_MS_SQL_DATABASE, Database.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        // Only databases count as containers here; folders, tables and records are left out.
        return CollectionUtils.arl(Database.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.MS_SQL;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        // The name must exactly match a constant of the MS SQL search attribute set.
        return MsSqlConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    @Override
    public void sortListResult(ApplicationItem[] items) {
        if (items == null || items.length == 0) return;
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        // The given options are ignored, and no download options are converted for MS SQL.
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.sql.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        // Callers must not ask MS SQL for a list filter, because this call always throws
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }
}
