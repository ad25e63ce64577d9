package com.company.product.services.monitoring.metric.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.metric.core.events.EventError277;
import com.company.product.services.monitoring.metric.core.events.EventError278;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The monitoring across hypervisor types: starting the data collections, removing old data and
 * metric summaries, whether an item is monitored, and the alarms for items whose data cannot be
 * collected (each raised afresh, replacing the item's previous one).
 */
@Service
public class MonitoringService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Starts the data collections of every hypervisor type. A type that fails is logged and the
     * others still start.
     */
    public void startMonitoring() {
        for (MonitoringServiceIntegration integration : integrations()) {
            try {
                integration.startMonitoring();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes collected data past its retention for every hypervisor type.
     */
    public void cleanupData() {
        for (MonitoringServiceIntegration integration : integrations()) {
            try {
                integration.cleanupData();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes the metric summaries of a discovery item (no longer monitored).
     */
    public void removeMetricSummary(String discoveryItemVid) throws MonitoringServiceException {
        try {
            gr.write(() -> gr.removeByAttribute(MonitoringMetricSummary.class, null, "discoveryItemVid", discoveryItemVid));
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * Whether the item is monitored by the hypervisor type.
     */
    public boolean isMonitoringItem(String vid, CommonConstants.HvType hvType) throws MonitoringServiceException {
        MonitoringServiceIntegration integration = integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).get(hvType);
        if (integration == null) {
            return false;
        }
        try {
            return integration.isMonitoringItem(vid);
        } catch (Exception e) {
            throw new MonitoringServiceException(e);
        }
    }

    /**
     * Raises the "item inaccessible" alarm of the item, replacing its previous one.
     */
    public void resetAndGenerateEventError277(Identifiable item, Long typeUuid) {
        try {
            alerter.clearAlarmsForItem(item, EventError277.class);
            alerter.alarmWarning(EventConstants.SOURCE.MONITORING, new EventError277(item, typeUuid));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises the "no data collected" alarm of the item with the reason, replacing its previous one.
     */
    public void resetAndGenerateEventError278(Identifiable item, Long typeUuid, String reason) {
        try {
            alerter.clearAlarmsForItem(item, EventError278.class);
            alerter.alarmWarning(EventConstants.SOURCE.MONITORING, new EventError278(item, typeUuid, reason));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private java.util.Collection<MonitoringServiceIntegration> integrations() {
        return integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).getIntegrations();
    }
}
