/*
 * Read-only, transactional lookups of stored subnets by VPC or by uuid through the generic
 * resolver. Any Throwable is wrapped in SubnetServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored subnets of AWS VPCs.
 */
@Service
public class SubnetService {

    /**
     * Generic DAO behind both lookups.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The subnets of the VPC, by name.
     */
    @Transactional(readOnly = true)
    public List<Subnet> getByVpc(Vpc vpc) throws SubnetServiceException {
        try {
            // Ordered by NAME_ASC_CI; the filter is the subnet's VPC reference.
            return gr.getMultipleByAttribute(Subnet.class, Restriction.NAME_ASC_CI, "vpc", vpc);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }

    /**
     * The subnet with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public Subnet getByUuid(String uuid) throws SubnetServiceException {
        try {
            // The uuid has the account-scoped form accessKey_regionId_subnetId, so a bare AWS
            // subnet id does not match.
            return gr.getByUuid(Subnet.class, uuid);
        } catch (Throwable t) {
            throw new SubnetServiceException(t);
        }
    }
}
