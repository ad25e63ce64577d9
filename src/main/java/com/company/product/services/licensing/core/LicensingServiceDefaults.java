package com.company.product.services.licensing.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The licensing row every tenant needs from its first start: its LicensingStatus, with no licence
 * and no time worked. Made when the tenant is enabled, before its state is loaded.
 */
@Service("licensingServiceDefaults")
public class LicensingServiceDefaults implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        gr.write(() -> {
            if (gr.get(LicensingStatus.class, LicensingStatus.ITEM_ID) == null) {
                gr.save(new LicensingStatus().setWorkTime(0L));
            }
        });
    }
}
