package com.company.product.services.util.configuration;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The identifiers {@link ConfigurationInfoService} reports from the first start: the product
 * installation UUID (system.product.instance.uuid) and the anonymized usage id
 * (system.product.anonymized.id). The database updates create them in upgraded databases; a
 * database that never ran them gets a random UUID for each one still missing when the tenant is
 * enabled. Values already stored are never replaced.
 */
@Service("configurationInfoServiceDefaults")
public class ConfigurationInfoServiceDefaults implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        createIfMissing(SettingsConstants.SYSTEM_PRODUCT_INSTANCE_UUID);
        createIfMissing(SettingsConstants.SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID);
    }

    /**
     * Written silently: the identifier is created, not changed by anyone.
     */
    private void createIfMissing(String name) throws Exception {
        if (StringUtils.isBlank(settingsService.getValue(name))) {
            settingsService.setValueSilent(name, UUID.randomUUID().toString());
        }
    }
}
