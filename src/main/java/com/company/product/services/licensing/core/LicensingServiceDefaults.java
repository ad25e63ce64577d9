package com.company.product.services.licensing.core;

import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The licensing row every tenant needs from its first start: its LicensingStatus, with no licence
 * and no time worked. Made when the tenant is enabled, before its state is loaded.
 */
@Service("licensingServiceDefaults")
public class LicensingServiceDefaults implements TenantLifecycleAware {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The new row carries the preset id ITEM_ID; merge inserts it.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (sessionFactory.getCurrentSession().get(LicensingStatus.class, LicensingStatus.ITEM_ID) == null) {
            sessionFactory.getCurrentSession().merge(new LicensingStatus().setWorkTime(0L));
        }
    }
}
