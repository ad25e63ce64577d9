/*
 * Merges, from every RecoveryIntegration found when the master tenant starts up, the
 * type-code-to-class mapping, the container classes and the application-database file extensions,
 * and then answers lookups against that merged data. Calls that depend on the application type are
 * passed on to the integration registered for that FlrConstants.APP_TYPE. tenantEnable must have
 * run for a startup of the master tenant before any other method is called. Until then the maps
 * and sets are empty, so convertTypeToClass returns null and isContainer can only return false.
 * integrationHolder is still null then, so the three delegating methods throw
 * NullPointerException.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemRecoveryResolverService implements TenantLifecycleAware {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    private IntegrationHolder<RecoveryIntegration> integrationHolder;
    /**
     * When two integrations map the same type code, putAll lets the one iterated later replace the
     * earlier class.
     */
    private final Map<Float, Class> typeToClassName = new HashMap<>(10);
    private final Set<Class> containers = new HashSet<>(10);
    /**
     * An entry matches only if it is stored in lower case, because isContainer lowercases the
     * extension before it looks it up.
     */
    private final Set<String> appDbContainers = new HashSet<>(5);

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Enable calls for other tenants, or after startup, leave the merged state as it is.
        if (request.isStartup() && request.isMasterTenant()) {
            integrationHolder = integrationLocatorService.getIntegrations(RecoveryIntegration.class);

            for (RecoveryIntegration integration : integrationHolder.getIntegrations()) {
                appDbContainers.addAll(integration.getSupportedAppDbExtensions());
                containers.addAll(integration.getContainerClasses());
                typeToClassName.putAll(integration.getTypeToClassMapping());
            }
        }
    }

    public Class convertTypeToClass(Float type) {
        return typeToClassName.get(type);
    }

    /**
     * Both checks need the exact class, so a subclass of FlrFile or VirtualMountFile never
     * matches. Example: an FlrFile named "report.DB" with appDbSupport true gives the extension
     * "DB", lowercased to "db", and is a container only if "db" is in appDbContainers. A name with
     * no dot yields an empty extension, and a null name throws at toLowerCase.
     */
    public boolean isContainer(boolean appDbSupport, RestorableItem item) {
        return containers.contains(item.getClass())
                || (appDbSupport
                && ((FlrFile.class.equals(item.getClass()) && appDbContainers.contains(FilenameUtils.getExtension(((FlrFile) item).getName()).toLowerCase()))
                || (VirtualMountFile.class.equals(item.getClass()) && appDbContainers.contains(FilenameUtils.getExtension(((VirtualMountFile) item).getName()).toLowerCase()))
        ));
    }

    public OlrSearchAttribute convertSearchAttribute(FlrConstants.APP_TYPE appType, String name) {
        return integrationHolder.get(appType).getSearchAttribute(name);
    }

    /**
     * Nothing is returned, so any ordering has to be applied to the passed array itself.
     */
    public void sortListResult(FlrConstants.APP_TYPE appType, ApplicationItem[] items) {
        integrationHolder.get(appType).sortListResult(items);
    }


    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE appType, Map<String, String> options) {
        return integrationHolder.get(appType).convertSupportedOptions(options);
    }
}
