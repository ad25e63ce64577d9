package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored security groups of AWS regions.
 */
@Service
public class SecurityGroupService {

    @Autowired
    private GenericResolver gr;

    /**
     * The security group with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public SecurityGroup getByUuid(String uuid) throws SecurityGroupServiceException {
        try {
            return gr.getByUuid(SecurityGroup.class, uuid);
        } catch (Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }
}
