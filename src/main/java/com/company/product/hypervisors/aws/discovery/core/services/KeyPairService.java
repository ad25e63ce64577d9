package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored key pairs of AWS regions.
 */
@Service
public class KeyPairService {

    @Autowired
    private GenericResolver gr;

    /**
     * The key pairs of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<KeyPair> getByRegion(Region region) {
        return gr.getMultipleByAttribute(KeyPair.class, Restriction.NAME_ASC_CI, "region", region);
    }
}
