package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Deletes VMware monitoring data points that are past their keeping time (and any dated in the
 * future): hourly points after a day, daily points after a month, weekly points after three
 * months, monthly points after a year and yearly points after five years, counted from now. Each
 * point type is deleted in batches until none is left.
 */
@Component
public class VmwareMonitoringDataCleanOperation {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    public void run() throws VmwareMonitoringServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            int deleted = 0;
            deleted += clean(now.minusDays(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR);
            deleted += clean(now.minusMonths(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY);
            deleted += clean(now.minusMonths(3), MonitoringCollectedData.DATA_POINT_TYPE.ONE_WEEK);
            deleted += clean(now.minusYears(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_MONTH);
            deleted += clean(now.minusYears(5), MonitoringCollectedData.DATA_POINT_TYPE.ONE_YEAR);
            alerter.l7info("monitoring.service.data.clean.finished", deleted);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    private int clean(DateTime before, MonitoringCollectedData.DATA_POINT_TYPE type) {
        int total = 0;
        int deleted;
        do {
            deleted = monitoringCollectedDataDao.deleteMonitoringCollectedDataAfterDate(before, type);
            total += deleted;
        } while (deleted > 0);
        return total;
    }
}
