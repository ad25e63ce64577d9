package com.company.product.services.multitenancy.fencing;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the tenants' inventories apart: an inventory item of the master tenant is assigned to one tenant at most.
 * The assignments are the tenants' inventory references and, while a tenant is being created or edited, its
 * draft ({@link TenantDraft}); both hold JSON maps of hypervisor type to inventory nodes.
 */
@Service
public class MultitenancyFencingService implements TenantLifecycleAware {

    /** A draft older than this (hours) belongs to an abandoned edit and is removed. */
    private static final int DRAFT_MAX_AGE_HOURS = 24;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * The inventories assigned to the tenants other than {@code excludedTenantId} (null: all tenants), each a map
     * of hypervisor type to its node list; with {@code includeDrafts} also those held by drafts other than
     * {@code excludedDraftId}.
     */
    public List<Map> getAssignedInventories(Long excludedTenantId, boolean includeDrafts, Long excludedDraftId)
            throws MultitenancyServiceException {
        try {
            List<Map> result = new ArrayList<>();
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                if (tenant.getId().equals(excludedTenantId)) {
                    continue;
                }
                TenantInventoryReference reference = tenant.getTenantInventoryReference();
                addParsed(result, reference != null ? reference.getJsonInventories() : null);
            }
            if (includeDrafts) {
                for (TenantDraft draft : gr.getAll(TenantDraft.class)) {
                    if (!draft.getId().equals(excludedDraftId)) {
                        addParsed(result, draft.getJsonInventories());
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void removeTenantDraft(Long draftId) throws MultitenancyServiceException {
        try {
            TenantDraft draft = gr.get(TenantDraft.class, draftId);
            if (draft != null) {
                gr.remove(draft);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * When the master tenant starts, drafts of abandoned edits are removed.
     */
    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        try {
            DateTime limit = DatetimeUtils.getCurrentDatetime().minusHours(DRAFT_MAX_AGE_HOURS);
            for (TenantDraft draft : gr.getAll(TenantDraft.class)) {
                if (draft.getAdded() == null || draft.getAdded().isBefore(limit)) {
                    gr.remove(draft);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static void addParsed(List<Map> result, String json) {
        if (StringUtils.isBlank(json)) {
            return;
        }
        Map map = SerializationUtils.getSharedGsonInstance().fromJson(json, Map.class);
        if (map != null) {
            result.add(map);
        }
    }
}
