package com.company.product.hypervisors.physical.transporter.core;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries for the transporters deployed on physical machines.
 */
@Repository
public class PhysicalTransporterHostDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The transporter whose physical deployment info names the machine; null when none.
     */
    public Long getTransporterIdByPhysicalMachineId(Long physicalMachineId) {
        List<Long> ids = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id FROM TransporterHost th WHERE th.physicalDeploymentInfo.physicalMachine.id = :pmId ORDER BY th.id", Long.class)
                .setParameter("pmId", physicalMachineId)
                .setReadOnly(true)
                .setMaxResults(1)
                .list();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The transporter of a physical machine at this host name or address; null when none.
     */
    public Long getTransporterIdByPhysicalMachineHostname(String hostnameOrIp) {
        List<Long> ids = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id FROM TransporterHost th WHERE th.physicalDeploymentInfo.physicalMachine.hostnameOrIp = :host ORDER BY th.id", Long.class)
                .setParameter("host", hostnameOrIp)
                .setReadOnly(true)
                .setMaxResults(1)
                .list();
        return ids.isEmpty() ? null : ids.get(0);
    }
}
