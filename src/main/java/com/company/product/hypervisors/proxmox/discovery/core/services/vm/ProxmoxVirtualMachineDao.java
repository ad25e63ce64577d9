package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import com.company.product.hypervisors.proxmox.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries on Proxmox VMs that the resolver does not cover.
 */
@Repository
public class ProxmoxVirtualMachineDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Counts the plain VMs and the templates among the VMs of the given vids; a VM without the
     * template flag counts as a plain VM.
     */
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        List<Long> ids = InventoryTypeService.getIdFromVid(vidList);
        if (ids == null || ids.isEmpty()) {
            return new CountVmTypesResponse(0, 0);
        }
        List<Object[]> rows = sessionFactory.getCurrentSession()
                .createQuery("SELECT vm.isTemplate, COUNT(vm.id) FROM ProxmoxVirtualMachine vm "
                        + "WHERE vm.id IN (:ids) GROUP BY vm.isTemplate", Object[].class)
                .setParameterList("ids", ids)
                .setReadOnly(true)
                .list();
        int vms = 0;
        int templates = 0;
        for (Object[] row : rows) {
            int count = ((Number) row[1]).intValue();
            if (Boolean.TRUE.equals(row[0])) {
                templates += count;
            } else {
                vms += count;
            }
        }
        return new CountVmTypesResponse(vms, templates);
    }
}
