/*
 * Read-only, transactional lookups of stored tags, one by uuid or all of an account's regions. The
 * account lookup loads the regions first and then the tags of any of them. Any Throwable is
 * wrapped in TagServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored tags of AWS objects.
 */
@Service
public class TagService {

    /**
     * Generic DAO behind both lookups.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The tag with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public Tag getByUuid(String uuid) throws TagServiceException {
        try {
            // Tag uuids end with key=value, for example accessKey_eu-west-1_env=prod, so each key
            // and value pair of a region is its own row.
            return gr.getByUuid(Tag.class, uuid);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }

    /**
     * The tags of every region of the account.
     */
    @Transactional(readOnly = true)
    public List<Tag> getByDi(AwsDiscoveryItem di) throws TagServiceException {
        try {
            // The regions are loaded unordered and serve only as a filter for the tag query.
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            // No regions gives a new empty list without a tag query. The tags themselves are
            // returned without a set order.
            return regions.isEmpty() ? new java.util.ArrayList<>() : gr.getMultipleByAttribute(Tag.class, null, "region", regions);
        } catch (Throwable t) {
            throw new TagServiceException(t);
        }
    }
}
