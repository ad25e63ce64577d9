/*
 * Manages labels through the generic resolver: it creates, renames, bulk-saves and deletes them,
 * and reconciles a label list against incoming id/name pairs. Each write method wraps any failure,
 * errors included, in MultitenancyServiceException. Deletion first detaches the label from tenants
 * through TenantService, then removes the entity. syncLabels reads stored labels but saves nothing
 * itself, so labels it creates stay unsaved until a caller persists them.
 */
package com.company.product.services.multitenancy.label;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyLabelService {

    @Autowired
    protected TenantService tenantService;
    
    @Autowired
    private GenericResolver gr;

    /**
     * Name and position are stored as given, and the caller gets the instance returned by the
     * resolver, not the one built here.
     */
    public Label create(String name, Integer position)
        throws MultitenancyServiceException {
        try {
            Label label = new Label()
                .setName(name)
                .setPosition(position);
            label = gr.save(label);
            return label;
        } catch(Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
    
    /**
     * Reattaching first gives a managed instance, so the rename is applied to that instance and
     * not to a possibly detached argument.
     */
    public void update(Label label, String labelName) throws MultitenancyServiceException {
        try {
            label = gr.reattach(label);
            label.setName(labelName);
            gr.save(label);
        } catch(Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
    
    public void createOrUpdate(Collection<Label> labels) throws MultitenancyServiceException {
        try {
            gr.save(labels);
        } catch(Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Tenants drop their reference to the label before the entity itself is removed.
     */
    public void remove(Label tl)  throws MultitenancyServiceException {
        try {
            tl = gr.reattach(tl);
            tenantService.removeLabelFromTenants(tl);
            gr.remove(tl);
        } catch(Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
    
    // Drops existing labels whose ids are not in the incoming list, then adds incoming labels:
    // those without id are looked up by name (or created at the next position), the others by id.
    public List<Label> syncLabels(List<Pair<Long, String>> newLabels, List<Label> existingLabels) {
        // A null existing list becomes a new empty list. A non-null one is edited in place and
        // returned, so the caller's list changes. newLabels must not be null.
        existingLabels = existingLabels == null ? new ArrayList<>() : existingLabels;
        Set<Long> existingLabelsMap = new HashSet<>();
        Set<Long> incomingLabelsMap = new HashSet<>();
        
        for(Pair<Long, String> label : newLabels) {
            if(label.getOne() != null) {
                incomingLabelsMap.add(label.getOne());
            }
        }

        // Iterator.remove drops entries during the pass. The ids that are kept are recorded so
        // that incoming ids already present are not added a second time.
        for (Iterator<Label> iterator = existingLabels.iterator(); iterator.hasNext(); ) {
            Label label = iterator.next();
            if (!incomingLabelsMap.contains(label.getId())) {
                iterator.remove();
            } else {
                existingLabelsMap.add(label.getId());
            }
        }
        
        List<Label> labels = gr.getMultipleByAttribute(Label.class,
            Restriction.desc("position").max(1));
        // Only the label with the highest position is fetched, and with none stored numbering
        // starts at 0. If the highest stored position is 4, two unknown names get 5 and 6.
        int maxPosition = labels.isEmpty() ? 0 : labels.get(0).getPosition();
        
        for(Pair<Long, String> pair : newLabels) {
            if(pair.getOne() == null) {
                Label label = gr.getByName(Label.class, pair.getTwo());
                if(label == null) {
                    Label newLabel = new Label()
                        .setName(pair.getTwo());
                    label = newLabel.setPosition(++maxPosition);
                }
                existingLabels.add(label);
            } else {
                if(!existingLabelsMap.contains(pair.getOne())) {
                    Label label = gr.get(Label.class, pair.getOne());
                    // An id with no stored label is skipped silently.
                    if(label != null) {
                        existingLabels.add(label);
                    }
                }
            }
        }
        return existingLabels;
    }

}
