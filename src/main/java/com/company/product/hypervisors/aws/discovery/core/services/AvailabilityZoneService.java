/*
 * Read-only lookups of stored availability zones, either all zones of a region or a single zone by
 * uuid. Any Throwable from the lookup is rethrown as AvailabilityZoneServiceException, so callers
 * handle a single checked type.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored availability zones of AWS regions.
 */
@Service
public class AvailabilityZoneService {

    @Autowired
    private GenericResolver gr;

    /**
     * The zones of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<AvailabilityZone> getByRegion(Region region) throws AvailabilityZoneServiceException {
        try {
            // Sorted by name regardless of case; an empty list when the region has no zones.
            return gr.getMultipleByAttribute(AvailabilityZone.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }

    /**
     * The zone with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public AvailabilityZone getByUuid(String uuid) throws AvailabilityZoneServiceException {
        try {
            // A missing uuid is not an error here; callers must check the result for null.
            return gr.getByUuid(AvailabilityZone.class, uuid);
        } catch (Throwable t) {
            throw new AvailabilityZoneServiceException(t);
        }
    }
}
