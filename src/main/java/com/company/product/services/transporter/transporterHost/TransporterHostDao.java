package com.company.product.services.transporter.transporterHost;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries on transporter hosts that go beyond the generic resolver. Each method needs a transaction bound to the
 * calling thread.
 */
@Repository
public class TransporterHostDao {

    private static final String DELETE_ORPHAN_VMWARE_DEPLOYMENT_INFOS =
            "DELETE FROM VmwareDeploymentInfo d WHERE d.id NOT IN "
                    + "(SELECT th.vmwareDeploymentInfo.id FROM TransporterHost th WHERE th.vmwareDeploymentInfo IS NOT NULL)";

    private static final String DELETE_ORPHAN_VMWARE_IO_FILTER_DAEMON_INFOS =
            "DELETE FROM VmwareIoFilterDaemonInfo d WHERE d.id NOT IN "
                    + "(SELECT th.vmwareIoFilterDaemonInfo.id FROM TransporterHost th WHERE th.vmwareIoFilterDaemonInfo IS NOT NULL)";

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Deletes VMware deployment and IO filter daemon sections that no transporter refers to any more (left behind
     * when a tenant's transporter copy was dropped), so they no longer hold on to VMware inventory items.
     *
     * @return the number of rows deleted
     */
    public int clearOrphanVmwareReferencesOnTransporterExtras() {
        int deleted = sessionFactory.getCurrentSession().createQuery(DELETE_ORPHAN_VMWARE_DEPLOYMENT_INFOS).executeUpdate();
        deleted += sessionFactory.getCurrentSession().createQuery(DELETE_ORPHAN_VMWARE_IO_FILTER_DAEMON_INFOS).executeUpdate();
        return deleted;
    }
}
