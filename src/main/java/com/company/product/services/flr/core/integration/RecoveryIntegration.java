package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;

import java.util.List;
import java.util.Map;

/**
 * One application's part in object-level recovery (Exchange, SQL Server, Microsoft 365 Teams...): which
 * files in a backup are its databases, how its item type codes map to item classes, which items are
 * containers, how its items are searched, sorted and downloaded. Looked up by application type.
 */
public interface RecoveryIntegration {

    /**
     * The (lower-case) extensions of the application's database files, which are opened as
     * application sessions.
     */
    List<String> getSupportedAppDbExtensions();

    /**
     * The application's item type codes and the item classes they stand for.
     */
    Map<Float, Class> getTypeToClassMapping();

    /**
     * The item classes that hold other items.
     */
    List<Class> getContainerClasses();

    FlrConstants.APP_TYPE getType();

    OlrSearchAttribute getSearchAttribute(String name);

    /**
     * Sorts listed items in place as the application shows them.
     */
    void sortListResult(ApplicationItem[] items);

    /**
     * The download options the application supports, from the console's options.
     */
    List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options);

    /**
     * The application's name as events show it.
     */
    String getApplicationTypeEventDisplayName();

    /**
     * The listing filter the application's sessions use.
     */
    FlrConstants.LIST_FILTER getListFilterByApp();
}
