package com.company.product.hypervisors.vmware.monitoring.metric.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One collection pass over monitored objects of a vCenter or ESXi host: the objects' VIDs, the
 * open session with its performance manager and counter ids, the pass time and its frequency in
 * seconds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDataCollectionRequest {
    private VmwareDiscoveryItem discoveryItem;
    private List<String> sourceVids = new ArrayList<>();
    private ServiceInstance si;
    private PerformanceManager perfMgr;
    private HashMap<String, Integer> countersIdMap = new HashMap<>();
    private DateTime startTime;
    private int frequency;
}
