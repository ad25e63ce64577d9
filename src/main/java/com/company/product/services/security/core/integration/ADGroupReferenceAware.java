package com.company.product.services.security.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

/**
 * Contract for checking whether an AD group is referenced anywhere in the system; lookup failures
 * surface as GenericServiceException.
 */
public interface ADGroupReferenceAware
{
    /**
     * Is AD Group being referenced from elsewhere?
     *
     * @param group the group to verify if it is referenced from anywhere in the system
     * @return true if any reference exists anywhere in the system, false if not
     * @throws GenericServiceException
     */
    boolean hasReferences(ADGroup group) throws GenericServiceException;

}
