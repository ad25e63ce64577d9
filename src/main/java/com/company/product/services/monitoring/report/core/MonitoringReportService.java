package com.company.product.services.monitoring.report.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitoring reports (VMware only): which inventory items the reports cover, so that a refresh
 * does not remove an item a report still uses.
 */
@Service
public class MonitoringReportService {

    @Autowired
    private GenericResolver gr;

    /**
     * Whether a monitoring report covers the item, as one of its objects or containers.
     */
    public boolean isReportItem(String vid, CommonConstants.HvType hvType) {
        if (hvType != CommonConstants.HvType.VMWARE || vid == null) {
            return false;
        }
        return gr.exists(MonitoringReportContainer.class, MonitoringReportContainer.FIELD_SOURCE_VID, vid)
                || gr.exists(MonitoringReportObject.class, MonitoringReportObject.FIELD_SOURCE_VID, vid);
    }
}
