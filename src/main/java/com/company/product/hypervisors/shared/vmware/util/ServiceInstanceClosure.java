package com.company.product.hypervisors.shared.vmware.util;

import com.vmware.vim25.mo.ServiceInstance;

/**
 * Work to run within an open vSphere session; the caller opens and closes the session.
 */
@FunctionalInterface
public interface ServiceInstanceClosure {

    void run(ServiceInstance si) throws Exception;
}
