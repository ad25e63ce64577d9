package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored EC2 instances of AWS accounts.
 */
@Service
public class Ec2InstanceService {

    @Autowired
    private GenericResolver gr;

    /**
     * The instances of every region of the account.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByDiscoveryItem(AwsDiscoveryItem di) throws Ec2InstanceServiceException {
        try {
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            return regions.isEmpty() ? new java.util.ArrayList<>() : gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", regions);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances in the subnet, by name.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getBySubnet(Subnet subnet) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "subnet", subnet);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instance with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public Ec2Instance getByUuid(String uuid) throws Ec2InstanceServiceException {
        try {
            return gr.getByUuid(Ec2Instance.class, uuid);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances with this name (a recovery point names its instance so).
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByName(String name) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class, null, "name", name);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * How many instances the account holds over its regions.
     */
    @Transactional(readOnly = true)
    public Integer getInstanceCount(AwsDiscoveryItem di) throws Ec2InstanceServiceException {
        try {
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            return regions.isEmpty() ? 0 : gr.getInstanceCount(Ec2Instance.class, null, "region", regions);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }
}
