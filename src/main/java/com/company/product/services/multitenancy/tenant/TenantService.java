/*
 * Reads and changes tenant records through the GenericResolver, and turns any failure, including
 * errors, into a TenantServiceException. The four state setters share updateStateInfo. It reloads
 * the tenant by id, applies one change to the stored StateInfo, saves it, and copies the change
 * onto the caller's object. getEnabledTenant filters all tenants in memory. removeLabelFromTenants
 * saves only the tenants whose label list actually changed.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tenant records (in the master tenant's database) and their state.
 */
@Service
public class TenantService {

    @Autowired
    private GenericResolver gr;

    public Tenant getTenantByUuid(String uuid) throws TenantServiceException {
        try {
            // A null uuid returns null without querying the resolver.
            return uuid == null ? null : gr.getByUuid(Tenant.class, uuid);
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    /**
     * The enabled tenants, remote ones or local ones.
     */
    public Collection<Tenant> getEnabledTenant(boolean remote) throws TenantServiceException {
        try {
            List<Tenant> result = new ArrayList<>();
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                // A tenant without StateInfo is left out, and so is one whose enabled flag is null
                // or false; Boolean.TRUE.equals avoids unboxing a null.
                if (tenant.isRemoteTenant() == remote && tenant.getStateInfo() != null
                        && Boolean.TRUE.equals(tenant.getStateInfo().getEnabled())) {
                    result.add(tenant);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    public void setState(Tenant tenant, Stateful.STATE state) throws TenantServiceException {
        updateStateInfo(tenant, stateInfo -> stateInfo.setState(state));
    }

    public void setStatus(Tenant tenant, StateInfo.STATUS status) throws TenantServiceException {
        updateStateInfo(tenant, stateInfo -> stateInfo.setStatus(status));
    }

    public void setProgress(Tenant tenant, Integer progress) throws TenantServiceException {
        updateStateInfo(tenant, stateInfo -> stateInfo.setProgress(progress));
    }

    public void setEnabled(Tenant tenant, boolean enabled) throws TenantServiceException {
        updateStateInfo(tenant, stateInfo -> stateInfo.setEnabled(enabled));
    }

    /**
     * Takes the label off every tenant that has it.
     */
    public void removeLabelFromTenants(Label label) throws TenantServiceException {
        try {
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                List<Label> labels = tenant.getLabels();
                // Labels match by id rather than by instance, so a separately loaded label still
                // matches. removeIf is true only when something was removed, so tenants without
                // the label are not saved again.
                if (labels != null && labels.removeIf(l -> l.getId().equals(label.getId()))) {
                    gr.save(tenant);
                }
            }
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }

    private void updateStateInfo(Tenant tenant, java.util.function.Consumer<StateInfo> change) throws TenantServiceException {
        try {
            // The tenant is reloaded by id, so the change lands on the stored record whatever the
            // state of the caller's object.
            Tenant target = gr.get(Tenant.class, tenant.getId());
            // A tenant that is missing or has no StateInfo is skipped silently, with no exception.
            if (target == null || target.getStateInfo() == null) {
                return;
            }
            StateInfo stateInfo = target.getStateInfo();
            change.accept(stateInfo);
            // Only the StateInfo is saved, not the tenant itself.
            gr.save(stateInfo);
            // If the caller passed a different instance from the loaded one, the same change is
            // applied to its StateInfo so the caller sees the new value; that copy is not saved.
            // For the same instance the change is already applied.
            if (tenant != target && tenant.getStateInfo() != null) {
                change.accept(tenant.getStateInfo());
            }
        } catch (Throwable t) {
            throw new TenantServiceException(t);
        }
    }
}
