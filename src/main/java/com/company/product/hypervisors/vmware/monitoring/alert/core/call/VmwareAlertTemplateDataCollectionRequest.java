package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What to collect for an alert template: the open session, the hosts (MOR ids and their
 * inventory VIDs), the metrics and the sample time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertTemplateDataCollectionRequest {
    private Long alertTemplateId;
    private ServiceInstance si;
    private List<String> morIdList = new ArrayList<>();
    private Map<String, String> mapMorIdVid = new HashMap<>();
    private List<VmwareMntConstants.METRIC> counterTypes = new ArrayList<>();
    private DateTime startDate;
}
