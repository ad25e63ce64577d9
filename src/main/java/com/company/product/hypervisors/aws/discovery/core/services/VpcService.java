/*
 * Read-only, transactional lookup of a region's stored VPCs through the generic resolver, ordered
 * by NAME_ASC_CI. Any Throwable is wrapped in VpcServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.VpcServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored VPCs of AWS regions.
 */
@Service
public class VpcService {

    /**
     * Generic DAO used by the lookup.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The VPCs of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<Vpc> getByRegion(Region region) throws VpcServiceException {
        try {
            // The filter is the VPC's region reference.
            return gr.getMultipleByAttribute(Vpc.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new VpcServiceException(t);
        }
    }
}
