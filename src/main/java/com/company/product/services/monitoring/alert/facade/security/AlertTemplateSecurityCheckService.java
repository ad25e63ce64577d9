/*
 * Decides whether a template may be saved. A given id must parse as a number and name a stored
 * template, and every container and object must point at an inventory item that can be found. A
 * failed parse or lookup gives false rather than an exception, so the caller sees a denial.
 */
package com.company.product.services.monitoring.alert.facade.security;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks for saving alert templates, used by @PreAuthorize expressions
 * ("@AlertTemplateSecurityCheckService..."): a template may only be saved over an existing one of
 * the current tenant, and may only watch items of the current tenant's inventory.
 */
@Service("AlertTemplateSecurityCheckService")
public class AlertTemplateSecurityCheckService {

    @Autowired
    private GenericResolver gr;

    /**
     * All lookups of one check share a single read-only transaction.
     */
    @Transactional(readOnly = true)
    public boolean canSave(AlertTemplateDto dto) {
        if (dto == null) {
            // The facade rejects a missing template with its own message.
            return true;
        }
        // A blank id skips this check; " 12 " is trimmed and looked up as 12, while "abc" fails to
        // parse and the save is denied.
        if (StringUtils.isNotBlank(dto.getVid())) {
            try {
                if (gr.get(AlertTemplate.class, Long.valueOf(dto.getVid().trim())) == null) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // A null list is skipped and an empty one passes, while one unresolvable source denies the
        // whole template.
        if (dto.getContainers() != null) {
            for (AlertContainerDto container : dto.getContainers()) {
                if (!exists(container.getSourceVid())) {
                    return false;
                }
            }
        }
        if (dto.getObjects() != null) {
            for (AlertObjectDto object : dto.getObjects()) {
                if (!exists(object.getSourceVid())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A blank vid never counts as an existing item.
     */
    private boolean exists(String vid) {
        if (StringUtils.isBlank(vid)) {
            return false;
        }
        // Any runtime failure of the inventory lookup counts as a missing item.
        try {
            return InventoryUtils.get(gr, vid) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
