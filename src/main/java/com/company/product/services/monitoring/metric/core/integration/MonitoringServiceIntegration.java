package com.company.product.services.monitoring.metric.core.integration;

import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.metric.core.call.FirstTimeDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The monitoring of one hypervisor type (one bean per type, named after it): what is monitored,
 * the collection of its performance data and the charts and summaries drawn from it.
 */
public interface MonitoringServiceIntegration {

    /** Starts the data collection of every discovery item with monitored items. */
    void startMonitoring() throws MonitoringServiceIntegrationException;

    /** Replaces what is monitored and starts or stops the collections to match. */
    void save(SaveMonitoringRequest request) throws MonitoringServiceIntegrationException;

    /** Removes collected data past its retention. */
    void cleanupData() throws MonitoringServiceIntegrationException;

    MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException;

    MonitoringLineChartResponse getMonitoringLineChartDto(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int aggregateNumber)
            throws MonitoringServiceIntegrationException;

    List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringServiceIntegrationException;

    int getMonitoringCollectedDataCount(String vid, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringServiceIntegrationException;

    MonitoringCollectedDataDto getCollectedMonitoringRadialBarChartDto(String vid, MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringServiceIntegrationException;

    List<Long> getMonitoredExsHostIds() throws MonitoringServiceIntegrationException;

    List<MonitoringObject> getMonitoredObjects(String sourceType) throws MonitoringServiceIntegrationException;

    GetMonitoringResponse getMonitoringDto() throws MonitoringServiceIntegrationException;

    /** The vids of the monitored items the licence counts. */
    List<String> getLicensedItemVids() throws MonitoringServiceIntegrationException;

    int getMonitoringItemCount() throws MonitoringServiceIntegrationException;

    boolean isExistedMonitoredItem() throws MonitoringServiceIntegrationException;

    /** A stand-in item showing that the discovery item is used by the monitoring (null when not). */
    Identifiable getFakeDependentMonitoringByDi(DiscoveryItem di) throws MonitoringServiceIntegrationException;

    List<String> getMonitoredContainerVids() throws MonitoringServiceIntegrationException;

    List<String> getMonitoredObjectVids() throws MonitoringServiceIntegrationException;

    boolean isMonitoringItem(String vid) throws MonitoringServiceIntegrationException;

    DateTime getFirstDateTimeCollectedData(FirstTimeDataRequest request) throws MonitoringServiceIntegrationException;

    /** Drops monitored items beyond what the tenant's licence allows. */
    void processExceedMonitoringItem(String tenantUuid, Integer totalExceedItem) throws MonitoringServiceIntegrationException;

    void deleteAllMonitoredItems() throws MonitoringServiceIntegrationException;

    MonitoringSummaryDto getMonitoringSummary() throws MonitoringServiceIntegrationException;

    MonitoringDonutChartResponse getInfraDonutChartData(Integer itemType) throws MonitoringServiceIntegrationException;

    HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer itemType) throws MonitoringServiceIntegrationException;
}
