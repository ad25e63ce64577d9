/*
 * Read-only, transactional lookups of stored security groups, either by region for groups with no
 * VPC, by VPC, or by uuid. Each query goes through the generic resolver, and any Throwable is
 * wrapped in SecurityGroupServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored security groups of AWS regions.
 */
@Service
public class SecurityGroupService {

    /**
     * Generic DAO used for every query here.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The groups of the region outside any VPC (EC2-Classic), by name.
     */
    @Transactional(readOnly = true)
    public List<SecurityGroup> getEc2ClassicSecurityGroups(Region region) throws SecurityGroupServiceException {
        try {
            // The second attribute pair asks for a null VPC reference, which keeps only the
            // region's groups that have no VPC. Groups inside a VPC are fetched with
            // getEc2VpcSecurityGroups.
            return gr.getMultipleByAttribute(SecurityGroup.class, Restriction.NAME_ASC_CI, "region", region, "vpc", null);
        } catch (Throwable t) {
            // Errors are wrapped as well as exceptions.
            throw new SecurityGroupServiceException(t);
        }
    }

    /**
     * The groups of the VPC, by name.
     */
    @Transactional(readOnly = true)
    public List<SecurityGroup> getEc2VpcSecurityGroups(Vpc vpc) throws SecurityGroupServiceException {
        try {
            // Filters on the VPC reference alone, so groups of every region attached to that VPC
            // row are returned.
            return gr.getMultipleByAttribute(SecurityGroup.class, Restriction.NAME_ASC_CI, "vpc", vpc);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    /**
     * The security group with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public SecurityGroup getByUuid(String uuid) throws SecurityGroupServiceException {
        try {
            // Uuids are account-scoped, accessKey_regionId_groupId.
            return gr.getByUuid(SecurityGroup.class, uuid);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }
}
