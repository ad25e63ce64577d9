/*
 * Gathers alert-template readings for ESX hosts from two vSphere sources and returns one record
 * per host. collect splits the requested metrics by metric type. It sends performance-manager
 * metrics to processCollectDataForPerfCounterType and property-collector metrics to
 * processCollectDataForPropertyCounterTypes, then merges the two result lists by source vid. Each
 * record carries the host vid from the request's morId-to-vid map, the template id, the request
 * start date and a map from metric enum name to a string value. Every method wraps any Throwable
 * in VmwareAlertTemplateServiceException, so a helper failure reaches the caller wrapped twice.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.METRIC_TYPE;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class VmwareAlertTemplateHostDataCollectionOperation {

	public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request) throws VmwareAlertTemplateServiceException {
		try {
			DateTime startDate = request.getStartDate();
			List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();

			List<METRIC> perfCounterTypes = new ArrayList<>();
			List<METRIC> propertyCounterTypes = new ArrayList<>();
			// Metrics whose type is neither PERFORMANCE_MANAGER nor PROPERTY_COLLECTOR land in
			// neither list and produce no data.
			for (METRIC ct : request.getCounterTypes()) {
				if (METRIC_TYPE.PERFORMANCE_MANAGER.equals(ct.getMetricType())) {
					perfCounterTypes.add(ct);
				} else if (METRIC_TYPE.PROPERTY_COLLECTOR.equals(ct.getMetricType())) {
					propertyCounterTypes.add(ct);
				}
			}

			// counter has type PERFORMANCE_MANAGER
			if (!perfCounterTypes.isEmpty()) {
				collectedDataDtos = processCollectDataForPerfCounterType(request.getAlertTemplateId(), request.getSi(), request.getMorIdList(), request.getMapMorIdVid(), perfCounterTypes, startDate);
			}

			// counter has type PROPERTY_COLLECTOR
			List<AlertTemplateCollectedDataDto> collectedDataPropertyDtos = new ArrayList<>();
			if (!propertyCounterTypes.isEmpty()) {
				collectedDataPropertyDtos = processCollectDataForPropertyCounterTypes(request.getAlertTemplateId(), request.getSi(), request.getMorIdList(), request.getMapMorIdVid(), propertyCounterTypes, startDate);
			}
			// When both lists have data, property values are copied into the perf record with the
			// same source vid, overwriting clashing keys, and property records with no matching
			// perf vid are dropped. When perf is empty the property list is returned as is; when
			// only the property list is empty the perf list stands.
			if (!collectedDataDtos.isEmpty() && !collectedDataPropertyDtos.isEmpty()) {
				for (int i = 0; i < collectedDataDtos.size(); i++) {
					for (AlertTemplateCollectedDataDto dto : collectedDataPropertyDtos) {
						if (dto.getSourceVid().equals(collectedDataDtos.get(i).getSourceVid())) {
							collectedDataDtos.get(i).getDataMapping().putAll(dto.getDataMapping());
						}
					}
				}
			} else if (collectedDataDtos.isEmpty()) {
				collectedDataDtos = collectedDataPropertyDtos;
			}
			return collectedDataDtos;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	private List<AlertTemplateCollectedDataDto> processCollectDataForPerfCounterType(Long alertTemplateId, ServiceInstance si, List<String> hostMorIds,
			Map<String, String> hostMoridMap, List<VmwareMntConstants.METRIC> perfCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
		try {
			List<AlertTemplateCollectedDataDto> collectedDatas = new ArrayList<>();
			PerformanceManager perfMgr = si.getPerformanceManager();

			// The counter-name-to-id map is used both to build the query and, below, to match each
			// returned series back to a requested metric.
			HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);

			List<PerfMetricId> perfMetricIds = VmwareMonitoringUtils.getPerfMetricIds(countersIdMap, perfCounterTypes);
			PerfQuerySpec[] perfQuerySpecs = VmwareMonitoringUtils.buildPerfQuerySpecs(perfMetricIds, 20, hostMorIds, "HostSystem");
			PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);

			for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
				String morid = perfEntityMetricBase.getEntity().getValue();
				String vid = hostMoridMap.get(morid);
				// The cast requires every returned entity to be a PerfEntityMetricCSV; any other
				// subclass throws ClassCastException, which is wrapped below.
				PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) perfEntityMetricBase;
				PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();

				Map<String, String> dataMapping = new HashMap<>(1);
				AlertTemplateCollectedDataDto collectedDataDto = new AlertTemplateCollectedDataDto()
						.setSourceVid(vid)
						.setAlertId(alertTemplateId)
						.setCollectedDate(startDate)
						.setDataMapping(dataMapping);

				// An empty instance name marks an aggregate series for the whole host. If the
				// entity has one, only aggregate series are read and per-instance series are
				// ignored.
				Boolean haveEmptyInstance = false;
				for (PerfMetricSeriesCSV csv : metricsValues) {
					if (csv.getId().getInstance().isEmpty()) {
						haveEmptyInstance = true;
						break;
					}
				}

				// Without an aggregate series, every series of a matching counter contributes: its
				// comma-separated samples are reversed and appended to what is already stored
				// under the metric name. For example, one instance "1,2,3" and then another
				// instance "4,5" of the same counter give "3,2,1,5,4".
				for (PerfMetricSeriesCSV csv : metricsValues) {
					if (!haveEmptyInstance) {
						for (VmwareMntConstants.METRIC pct : perfCounterTypes) {
							Integer counterId = countersIdMap.get(pct.getMetricName());
							if (csv.getId().getCounterId() == counterId) {
								String[] sValues = csv.getValue().split(",");
								ArrayUtils.reverse(sValues);
								String sValue = dataMapping.get(pct.name());
								for (int i = 0; i < sValues.length; i++) {
									// The separator is added only once something is stored, so the
									// first sample of the first series starts the string with no
									// leading comma.
									if ((sValue != null) && !sValue.isEmpty()) {
										sValue += ",";
									}
									sValue = (sValue != null ? sValue + sValues[i] : sValues[i]);
									dataMapping.put(pct.name(), sValue);
								}
								collectedDataDto.setDataMapping(dataMapping);
							}
						}
					} else {
						// In aggregate mode a series with a null, empty or "-1" value is skipped,
						// leaving any earlier value for that metric in place.
						if (csv.getId().getInstance().isEmpty() && (csv.getValue() != null) && !csv.getValue().isEmpty() && !csv.getValue().equals("-1")) {
							for (VmwareMntConstants.METRIC pct : perfCounterTypes) {
								Integer counterId = countersIdMap.get(pct.getMetricName());
								if (csv.getId().getCounterId() == counterId) {
									String[] sValues = csv.getValue().split(",");
									if (sValues.length > 0) {
										// Only the last sample is kept, so "10,20,30" stores "30";
										// a later aggregate series of the same counter overwrites
										// it.
										dataMapping.put(pct.name(), sValues[sValues.length - 1]);
									}
									collectedDataDto.setDataMapping(dataMapping);
								}
							}
						}
					}
				}
				// A record is added for every returned entity even when no series matched, in
				// which case its data map stays empty.
				collectedDatas.add(collectedDataDto);
			}
			return collectedDatas;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}

	private List<AlertTemplateCollectedDataDto> processCollectDataForPropertyCounterTypes(Long alertTemplateId, ServiceInstance si, List<String> hostMorIds,
			Map<String, String> hostMoridMap, List<VmwareMntConstants.METRIC> propertyCounterTypes, DateTime startDate) throws VmwareAlertTemplateServiceException {
		try {
			List<AlertTemplateCollectedDataDto> collectedDataDtos = new ArrayList<>();

			List<ManagedObject> hostSystems = new ArrayList<>();
			List<String> metricList = new ArrayList<>();

			// Each morId is wrapped in a HostSystem so that one retrieval can read the requested
			// property paths, one per metric name, for all hosts.
			for (String hostMorId : hostMorIds) {
				HostSystem hostSystem = VmwareUtils.createHostSystem(hostMorId, si);
				hostSystems.add(hostSystem);
			}
			for (METRIC metric : propertyCounterTypes) {
				metricList.add(metric.getMetricName());
			}
			Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(
					hostSystems.toArray(new HostSystem[hostSystems.size()]),
					"HostSystem",
					metricList.toArray(new String[metricList.size()]));

			// An empty result array yields an empty list, so collect falls back to the perf data
			// alone.
			if (propertiesArrays.length > 0) {
				// The i-th property table is paired with the i-th host morId, so this relies on
				// the results coming back in the same order as hostSystems was built.
				for (int i = 0; i < hostMorIds.size(); i++) {
					String vid = hostMoridMap.get(hostMorIds.get(i));
					Map<String, String> dataMapping = new HashMap<>();

					AlertTemplateCollectedDataDto dto = new AlertTemplateCollectedDataDto()
							.setSourceVid(vid)
							.setAlertId(alertTemplateId)
							.setCollectedDate(startDate)
							.setDataMapping(dataMapping);

					Hashtable properties = propertiesArrays[i];
					for (Object key : properties.keySet()) {
						Object value = properties.get(key);
						for (METRIC metric : propertyCounterTypes) {
							// Table keys are property paths. A metric is filled only when its
							// metric name equals a returned key, and the value is stored through
							// toString.
							if (metric.getMetricName().equals(key)) {
								dataMapping.put(metric.name(), value.toString());
							}
						}
					}
					dto.setDataMapping(dataMapping);
					collectedDataDtos.add(dto);
				}
			}
			return collectedDataDtos;
		} catch (Throwable t) {
			throw new VmwareAlertTemplateServiceException(t);
		}
	}
}
