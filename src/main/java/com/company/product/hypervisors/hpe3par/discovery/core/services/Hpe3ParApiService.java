package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInvalidLoginException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Signs in to an HPE 3PAR array's WSAPI as its discovery item's user and reads the array.
 */
@Service
public class Hpe3ParApiService {

    /**
     * A signed-in WSAPI client. A refused login fails with Hpe3ParInvalidLoginException; an
     * array that cannot be reached keeps its connection error as the cause.
     */
    public APIAccessor getApiAccessor(final Hpe3ParDiscoveryItem di) throws Hpe3ParServiceException, Hpe3ParInvalidLoginException {
        try {
            return new APIAccessor(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
        } catch (SecurityException e) {
            throw new Hpe3ParInvalidLoginException(e.getMessage());
        } catch (Exception e) {
            throw new Hpe3ParServiceException(e);
        }
    }

    public SystemInfo.Properties getSystemInfo(final APIAccessor accessor) {
        return accessor.getSystemInfo();
    }

    public List<Host.Properties> getHosts(final APIAccessor accessor) {
        return accessor.getHosts();
    }

    public List<Volume.Properties> getVolumes(final APIAccessor accessor) {
        return accessor.getVolumes();
    }

    public List<VLUN.Properties> getVirtualLuns(final APIAccessor accessor) {
        return accessor.getVLUNs();
    }
}
