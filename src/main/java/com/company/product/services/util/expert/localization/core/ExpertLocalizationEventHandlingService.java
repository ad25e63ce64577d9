package com.company.product.services.util.expert.localization.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.expert.localization.core.operation.RestoreLocalizationFilesFromBackupOperation;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Expert localization side of the tenant life cycle. The custom localization modules live in the
 * product's files, shared by all tenants, and an update of the product may leave some of their
 * files missing; so when the master tenant starts up, the files of every non-default module that
 * are absent from disk are restored from the module's backup archive. A failure is reported and
 * never stops the start: the product then shows the default texts for the missing files.
 */
@Service("expertLocalizationEventHandlingService")
public class ExpertLocalizationEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private RestoreLocalizationFilesFromBackupOperation restoreLocalizationFilesFromBackupOperation;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (!request.isMasterTenant() || !request.isStartup()) {
            return;
        }
        try {
            restoreLocalizationFilesFromBackupOperation.run();
        } catch (ExpertLocalizationServiceException e) {
            alerter.error(e);
        }
    }
}
