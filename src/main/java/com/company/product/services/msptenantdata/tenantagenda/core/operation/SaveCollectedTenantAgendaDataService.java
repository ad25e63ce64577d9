/*
 * Merges one tenant's collected agenda batch into the stored TenantAgenda rows within a single
 * transaction. The tenant is found by uuid and its stored rows are loaded once. Each collected
 * entry is matched to a stored row by vid and jobSchId, created if absent, then overwritten with
 * the collected values. When the batch carries the list of entries the tenant still has, stored
 * rows missing from it are deleted. The reply carries the tenant's row count afterwards, or a
 * failure message.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Stores on the MSP console the agenda collected from a tenant: entries are added or updated by
 * vid and schedule, and stored entries the tenant no longer has are removed.
 */
@Service
public class SaveCollectedTenantAgendaDataService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            // Collected data of any other type gets a failure response instead of an exception,
            // and nothing is written.
            if (!(request.getCollectedData() instanceof TenantAgendaCollectedData data)) {
                return TenantDataCollectedSaveResponse.failed("unexpected data: " + request.getCollectedData());
            }
            Session session = sessionFactory.getCurrentSession();
            // The uuid comes from the collect DTO when one is present, and otherwise from the
            // request's tenant id.
            String tid = request.getTenantDataCollectDto() != null ? request.getTenantDataCollectDto().getUuid() : request.getTenantId();
            Tenant tenant = session.createQuery("from Tenant t where t.uuid = :tid", Tenant.class).setParameter("tid", tid)
                    .getResultStream().findFirst().orElse(null);
            if (tenant == null) {
                return TenantDataCollectedSaveResponse.failed("no tenant " + tid);
            }
            List<TenantAgenda> stored = session.createQuery("from TenantAgenda a where a.tenant.id = :tenantId", TenantAgenda.class)
                    .setParameter("tenantId", tenant.getId()).getResultList();
            // Matching searches stored, which includes rows added earlier in this loop, so two
            // collected entries with the same vid and jobSchId update one row instead of creating
            // two.
            for (TenantAgendaCollectInfo info : data.getTenantAgendaCollectList()) {
                TenantAgenda agenda = stored.stream()
                        .filter(a -> Objects.equals(a.getVid(), info.getVid()) && Objects.equals(a.getJobSchId(), info.getJobSchId()))
                        .findFirst().orElse(null);
                if (agenda == null) {
                    agenda = new TenantAgenda().setTenant(tenant);
                    stored.add(agenda);
                }
                // Copies every same-named property from the collected entry but leaves the row's
                // own id and tenant link untouched.
                BeanUtils.copyProperties(info, agenda, "id", "tenant");
                session.saveOrUpdate(agenda);
            }
            // A null list skips removal for this batch, while an empty list keeps no stored row.
            // Rows are keyed by vid and jobSchId joined with "|", for example "v1|7".
            if (data.getTenantAgendaDeletableInfoList() != null) {
                Set<String> keep = new HashSet<>();
                for (TenantAgendaDeletableInfo info : data.getTenantAgendaDeletableInfoList()) {
                    keep.add(info.getVid() + "|" + info.getJobSchId());
                }
                for (TenantAgenda agenda : stored) {
                    // Rows without an id are skipped; any other stored row whose key is absent
                    // from the tenant's list is deleted.
                    if (agenda.getId() != null && !keep.contains(agenda.getVid() + "|" + agenda.getJobSchId())) {
                        session.delete(agenda);
                    }
                }
            }
            // The count is taken after the writes, so it reports the tenant's stored total rather
            // than the size of the batch.
            Long total = session.createQuery("select count(a) from TenantAgenda a where a.tenant.id = :tenantId", Long.class)
                    .setParameter("tenantId", tenant.getId()).getSingleResult();
            return TenantDataCollectedSaveResponse.succeed(total == null ? 0 : total.intValue());
        } catch (Throwable t) {
            // The exception is caught here and never leaves the method, so rollbackFor alone would
            // not roll back. Marking the transaction rollback-only undoes the partial writes while
            // a failure response is still returned.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }
}
