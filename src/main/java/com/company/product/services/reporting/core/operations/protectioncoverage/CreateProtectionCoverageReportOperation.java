/*
 * Produces one protection coverage report for a single output type. It runs every registered
 * ProtectionCoverageDataCollector that supports the type and, for each collector's data, a
 * ReportWriter that supports the type. init, run as @PostConstruct, must fill both bean maps
 * before run is called. Protected and total counts are summed over the supporting collectors, and
 * their files are merged into one GeneratedReport keyed by output type.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.protectioncoverage.collector.ProtectionCoverageDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CreateProtectionCoverageReportOperation {

	//------------------------------------------------------------------------------------------
	// Fields
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Keyed by bean name, and iterated in full on every report creation to find the strategies
	 * that support the requested type.
	 */
	private Map<String, ProtectionCoverageDataCollector> collectorStrategyBeans;
	private Map<String, ReportWriter> writerStrategyBeans;

	//-----------------------------------------------------------------------------------------
	// Initializing

	@PostConstruct
	public void init() throws Exception {

		// Passing false, false limits the lookup to singletons and avoids eagerly initializing
		// lazy or factory-created beans.
		collectorStrategyBeans=applicationContext.getBeansOfType(ProtectionCoverageDataCollector.class, false, false);
		writerStrategyBeans=applicationContext.getBeansOfType(ReportWriter.class, false, false);
	}
	
	//------------------------------------------------------------------------------------------
	// Methods
	
	public CreateProtectionCoverageReportResponse run(CreateProtectionCoverageReportRequest request) throws ReportingServiceException {
		
		// workflow
		alerter.l7info("service.reporting.job.protection.coverage.report", request);
		return create(request.getClientZone(), request.getOutputType());
	}

	private CreateProtectionCoverageReportResponse create(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {

		try {
			// Keyed by output type, so if two collectors support the same type, the later file
			// replaces the earlier one while both collectors' counts are still added.
			Map<ReportingConstants.OUTPUT_TYPE, File> result=new HashMap<>();
			int totalItemAmount=0;
			int protectedItemAmount=0;

			for (ProtectionCoverageDataCollector strategy : collectorStrategyBeans.values()) {

				if (strategy.supports(outputType)) {
					// collect report data
					SourceDataDto data=strategy.collectData(outputType, clientZone);
					protectedItemAmount+=strategy.getProtectedItemAmount(data);
					totalItemAmount+=strategy.getTotalItemAmount(data);
					// generate a file, e.g. PDF
					GeneratedReport report=generateProtectionCoverageReport(clientZone, outputType, data);
					result.putAll(report.getTargetFiles());
				}
			}

			// Empty when no collector supports the type. The resulting
			// FeatureNotSupportedException is wrapped by the catch below like any other failure.
			if (result.isEmpty()) {
				throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
			}

			return new CreateProtectionCoverageReportResponse(new GeneratedReport(result), totalItemAmount, protectedItemAmount);

		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	private GeneratedReport generateProtectionCoverageReport(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
		throws ReportingServiceException {

		// The timestamp is taken in the client's zone, so the file name reflects the client's
		// local time.
		DateTime nowTz=DatetimeUtils.getCurrentDatetimeInTz(clientZone);
		String reportTimestamp=RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
		String fileName=Lang.get("service.reporting.pc.file.pattern", reportTimestamp);
		// Characters unsuitable for file names are replaced with underscores.
		fileName=RenderingUtils.renderFilename(fileName, "_"); // make file name "safe"

		GeneratedReport report=null;

		// Every writer that supports the type writes its report, and only the last writer's result
		// is returned.
		for (ReportWriter writer : writerStrategyBeans.values()) {

			if (writer.supports(outputType)) {
				report=writer.write(fileName, outputType, data);
			}
		}

		return report;
	}
	
}
