/*
 * remove accepts only Nutanix snapshot objects. Inside a read, it finds the cluster of the VM
 * whose UUID is the object's parent id, builds a Prism v2 client for that cluster and deletes the
 * snapshot by the object id. isParentOf applies the same link the other way, matching a
 * VirtualMachine's UUID against the parent id.
 */
package com.company.product.hypervisors.nutanix.volatiles;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import io.swagger.client.api.SnapshotsApi;

import java.util.List;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Removes what a job left behind on a Nutanix VM: its snapshots. The parent identifier of these
 * objects is the VM UUID.
 */
@Component
public class NutanixVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    /**
     * How the integration-specific part of an object is serialized.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        /**
         * GENERIC is the only form declared here.
         */
        GENERIC
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        // This check sits outside the try, so an unsupported type is reported with its own
        // localized message and is not wrapped as a cause.
        if (!NutanixConstants.TYPE.NUTANIX_SNAPSHOT.getValue().equals(vo.getObjectTypeId())) {
            throw new VolatileObjectServiceException(Lang.get("nutanix.services.volatile.type.not.supported", vo.getObjectTypeId()));
        }
        try {
            NutanixCluster cluster = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The parent id is matched against the VM UUID column. When several rows
                    // match, the first one's cluster is used, and no match yields null.
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null,
                            VirtualMachine.COLUMN_UUID, vo.getParentId());
                    return (T) (vms.isEmpty() ? null : vms.get(0).getCluster());
                }
            });
            // A parent VM that is no longer recorded is not an error: a warning naming the parent
            // and object ids is logged and the method returns normally.
            if (cluster == null) {
                alerter.l7warn("nutanix.services.volatile.no.parent", vo.getParentId(), vo.getObjectId());
                return;
            }
            ApiClient2 client = NutanixUtils.createApiClient(gr, cluster);
            new SnapshotsApi(client).deleteSnapshot(vo.getObjectId());
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // Returns false for any parent that is not a Nutanix VirtualMachine or whose UUID is null.
        return parent instanceof VirtualMachine vm && vm.getUuid() != null && vm.getUuid().equals(vo.getParentId());
    }
}
