package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored regions of AWS accounts.
 */
@Service
public class RegionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The regions of the account, by name.
     */
    @Transactional(readOnly = true)
    public List<Region> get(AwsDiscoveryItem di) throws RegionServiceException {
        try {
            return gr.getMultipleByAttribute(Region.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * The region of the account with this id ("eu-west-1"); null when the account does not cover it.
     */
    @Transactional(readOnly = true)
    public Region get(AwsDiscoveryItem di, String regionUuid) throws RegionServiceException {
        try {
            return gr.getSingleByAttribute(Region.class, null, "discoveryItem", di, "uuid", regionUuid);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }

    /**
     * The region with this database id; null for a null id.
     */
    @Transactional(readOnly = true)
    public Region get(Long id) throws RegionServiceException {
        try {
            return gr.get(Region.class, id);
        } catch (Throwable t) {
            throw new RegionServiceException(t);
        }
    }
}
