/*
 * Keeps a single licence usage row per tenant on the console. save resolves the tenant by uuid,
 * then either updates its existing row or creates one, writing the collected data as JSON with the
 * current time. removeByTenant deletes every row of a tenant with a bulk query. Failures in save
 * come back as a failed response rather than being thrown.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenseUsage;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores on the MSP console the licence usage collected from a tenant, replacing the previous
 * one.
 */
@Service
public class SaveCollectedTenantLicenseService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            if (!(request.getCollectedData() instanceof TenantLicenseCollectedData data)) {
                return TenantDataCollectedSaveResponse.failed("unexpected data: " + request.getCollectedData());
            }
            Session session = sessionFactory.getCurrentSession();
            // The tenant uuid comes from the collect DTO when present, otherwise from the
            // request's tenant id.
            String tid = request.getTenantDataCollectDto() != null ? request.getTenantDataCollectDto().getUuid() : request.getTenantId();
            Tenant tenant = session.createQuery("from Tenant t where t.uuid = :tid", Tenant.class).setParameter("tid", tid)
                    .getResultStream().findFirst().orElse(null);
            if (tenant == null) {
                return TenantDataCollectedSaveResponse.failed("no tenant " + tid);
            }
            // Reuses the tenant's first existing row, so repeated collections overwrite that row
            // instead of adding new ones.
            TenantLicenseUsage usage = get(session, tenant.getId());
            if (usage == null) {
                usage = new TenantLicenseUsage().setTenant(tenant);
            }
            // The whole collected object is serialized, so any field added to it is stored as
            // well.
            usage.setData(SerializationUtils.getSharedGsonInstance().toJson(data)).setUpdated(DatetimeUtils.getCurrentDatetime());
            session.saveOrUpdate(usage);
            // Always reports one record, whether the row was added or replaced.
            return TenantDataCollectedSaveResponse.succeed(1);
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        // A bulk HQL delete that returns the number of rows removed. It bypasses the session's
        // loaded entities, so TenantLicenseUsage objects already loaded are not updated.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantLicenseUsage u where u.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }

    private static TenantLicenseUsage get(Session session, Long tenantId) {
        return session.createQuery("from TenantLicenseUsage u where u.tenant.id = :tenantId", TenantLicenseUsage.class)
                .setParameter("tenantId", tenantId)
                .setMaxResults(1)
                .getResultStream().findFirst().orElse(null);
    }
}
