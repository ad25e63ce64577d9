/*
 * Finds transporter hosts that carry Oracle RMAN deployment info and links them to discovery
 * items. Both lookups by discovery item scan the list from getOracleRmanTransporters, one by
 * discovery-item id and one by host. The discovery-item reads run inside gr.readAndReturn closures
 * and return their results to the caller. The first three methods wrap any Throwable in a checked
 * service exception.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OracleRmanTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * Returns each host whose deployment info lists a discovery item with the same id as di; an
     * empty list means none does.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<>();
            List<TransporterHost> allTransporters = getOracleRmanTransporters();
            for (TransporterHost th : allTransporters) {
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                if (deploymentInfo == null) {
                    continue;
                }
                List<OracleRmanDiscoveryItem> oracleRmanDiscoveryItems = deploymentInfo.getDiscoveryItems();
                boolean hasReferenceDiscoverItem = false;
                // Matches by id rather than by object identity, so a separate instance of the same
                // item still counts; the first match ends the scan.
                for (OracleRmanDiscoveryItem discoveryItem : oracleRmanDiscoveryItems) {
                    if (di.getId().equals(discoveryItem.getId())) {
                        hasReferenceDiscoverItem = true;
                        break;
                    }
                }
                if (hasReferenceDiscoverItem) {
                    result.add(th);
                }
            }

            return result;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * Returns the first host whose host equals the host of di, or null when none does; unlike
     * getTransportersByDi, it does not look at the discovery items listed in the deployment info.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> allTransporters = getOracleRmanTransporters();
            for (TransporterHost th : allTransporters) {
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                if (deploymentInfo == null) {
                    continue;
                }
                if (th.getHost().equals(di.getHost())) {
                    return th;
                }
            }

            return null;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * Not transactional itself; selects only hosts whose oracleRmanDeploymentInfo is not null and
     * wraps any failure in TransporterHostServiceException, which the methods above wrap again.
     */
    public List<TransporterHost> getOracleRmanTransporters() throws TransporterHostServiceException {
        try {
            Filter filter = Filter.create(FilterCriterion.create(
                    "oracleRmanDeploymentInfo",
                    FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Returns the discovery items listed for th, or null when it has no deployment info; the list
     * is mapped lazily, so gr.initialize is called on it inside the closure before it is returned.
     * Failures are not wrapped here.
     */
    public List<OracleRmanDiscoveryItem> getDiscoveryItems(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
                    return (T) localTh.getOracleRmanDeploymentInfo().getDiscoveryItems();
                }
                return null;
            }
        });
    }

    /**
     * Returns the first listed discovery item of th, or null when it has no deployment info; an
     * empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public OracleRmanDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    OracleRmanDiscoveryItem di =
                            localTh.getOracleRmanDeploymentInfo().getDiscoveryItems().get(0);
                    return (T) gr.reattach(di);
                }
                return null;
            }
        });
    }

}
