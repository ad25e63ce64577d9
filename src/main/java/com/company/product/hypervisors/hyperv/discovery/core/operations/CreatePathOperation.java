/*
 * In one write, normalizes the requested folder path and looks it up among the paths of the given
 * host. It either returns the stored path with the flag false, or saves a new one with the flag
 * true. A new path gets zero capacity and free space, NORMAL condition and the current time as
 * both added and updated. Because the lookup uses the normalized name, "d:/Replicas/" and
 * "d:\Replicas" resolve to the same record.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Records a folder of a host as a location for VM files; a folder recorded before is returned as
 * it is.
 */
@Component("HypervCreatePathOperation")
public class CreatePathOperation extends AbstractHypervDiscoveryOperation {

    public CreatePathResponse run(final CreatePathRequest request) throws HypervDiscoveryServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    HypervHost host = gr.reattach(request.getHost());
                    String name = normalize(request.getPath());
                    // The match is on both host and name, so the same folder on two hosts gives
                    // two records.
                    List<Path> existing = gr.getMultipleByAttribute(Path.class, null, Path.COLUMN_HOST, host, Path.COLUMN_NAME, name);
                    if (!existing.isEmpty()) {
                        return (T) new CreatePathResponse(existing.get(0), false);
                    }
                    DateTime now = DatetimeUtils.getCurrentDatetime();
                    Path path = new Path().setName(name).setHost(host).setCapacity(0L).setFreeSpace(0L).setAdded(now).setUpdated(now);
                    path.setCondition(Hierarchical.CONDITION.NORMAL);
                    return (T) new CreatePathResponse(gr.save(path), true);
                }
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Windows folder form without a trailing separator: "d:/Replicas/" gives "d:\Replicas".
     */
    private static String normalize(String path) {
        String p = path.trim().replace('/', '\\');
        // The loop stops at three characters so a drive root keeps its separator: "e:/" becomes
        // "e:\" and stays. By contrast, "e:/Data//" becomes "e:\Data\\" and then loses both
        // trailing backslashes to give "e:\Data".
        while (p.length() > 3 && p.endsWith("\\")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
