/*
 * Builds protection coverage reports for each requested output type and hands them, with a title
 * carrying protected and total item counts, to the inherited sendReports. After run rejects a
 * blank recipient list, the code picks one of two paths: a multitenancy master tenant produces one
 * report set per enabled tenant, and any other setup produces one set for the current tenant.
 * Local data comes from CreateProtectionCoverageReportOperation, while remote tenants are queried
 * with createProtectionCoverageReport2 through MspPreLoadService. When a path fails, the files it
 * already generated are deleted and a CannotCreateProtectionCoverageReportEvent warning is raised.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.events.CannotCreateProtectionCoverageReportEvent;
import com.company.product.services.reporting.core.operations.AbstractSendReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateAndSendProtectionCoverageReport extends AbstractSendReportOperation {

	//---------------------------------------------------------------
	// Fields

	private final CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;
	/**
	 * Supplies the tenant map walked by the per-tenant path.
	 */
	private final MultitenancyInfoService multitenancyInfoService;
	/**
	 * Used both to check whether a remote tenant's tunnel is connected and to call that tenant's
	 * reporting method synchronously.
	 */
	private final MspPreLoadService mspPreLoadService;

	//---------------------------------------------------------------
	// Constructors

	public CreateAndSendProtectionCoverageReport(@Qualifier("AlerterMain") Alerter alerter,
		MessageNotificationService messageNotificationService,
		CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation,
		MultitenancyInfoService multitenancyInfoService,
		MspPreLoadService mspPreLoadService) {

		super(alerter, messageNotificationService);
		this.createProtectionCoverageReportOperation = createProtectionCoverageReportOperation;
		this.multitenancyInfoService = multitenancyInfoService;
		this.mspPreLoadService = mspPreLoadService;
	}

	//---------------------------------------------------------------
	// Methods

	public void run(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes) throws ReportingServiceException {

		// workflow
		alerter.l7info("service.reporting.job.create.send.protection.coverage.report.request", clientZone, CollectionUtils.toString(outputTypes),
			recipientList);

		// validate
		if (StringUtils.isBlank(recipientList)) {
			// This check runs before any report is generated, so a missing recipient list leaves
			// no files behind.
			throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list"));
		}

		// create
		createAndSendProtectionCoverageReport(recipientList, clientZone, outputTypes);
	}

	private void createAndSendProtectionCoverageReport(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
		throws ReportingServiceException {

		// A non-master tenant in multitenancy mode takes the else branch, just as a single-tenant
		// setup does, and reports only on itself.
		if (isMultiTenancyModeEnabled() && isMasterTenant()) {
			//create report for each tenant (e.g. used in MSP mode)
			createAndSendForEachTenant(recipientList, clientZone, outputTypes);
		} else {
			//create report for current tenant (e.g. used in single tenant mode)
			createAndSendForCurrentTenant(recipientList, clientZone, outputTypes);
		}
	}

	private void createAndSendForCurrentTenant(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
		throws ReportingServiceException {

		// Keeps every report built so far so the catch block can delete their files if a later
		// output type or the send fails.
		List<GeneratedReport> reportList=new ArrayList<>();
		int totalItemAmount=0;
		int protectedItemAmount=0;

		try {
			for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {

				CreateProtectionCoverageReportRequest request=createReportRequest(clientZone, outputType);
				CreateProtectionCoverageReportResponse response=createProtectionCoverageReportOperation.run(request);
				// Counts add up across output types. For example, PDF and CSV each reporting 10
				// protected of 12 total give a title with 20 of 24.
				totalItemAmount+=response.getTotalItemAmount();
				protectedItemAmount+=response.getProtectedItemAmount();
				reportList.add(response.getReport());
			}

			// send
			String hostname=getHostname();
			String hostIp=getHostIp();
			// The single-tenant title shows both the hostname and the IP, followed by the
			// protected and total amounts.
			String title=Lang.get("service.reporting.pc.report.title.single.tenant", hostname, hostIp, protectedItemAmount, totalItemAmount);
			sendReports(recipientList, title, reportList);
		} catch (ReportingServiceException e) {
			// Cleanup and the warning event run only for ReportingServiceException, and the caught
			// exception is wrapped in a new one when rethrown.
			for (GeneratedReport report : reportList) {
				deleteAllFiles(report);
			}
			alerter.eventWarning(EventConstants.SOURCE.REPORTING, new CannotCreateProtectionCoverageReportEvent(Utils.getDescription(e)));
			throw new ReportingServiceException(e);
		}
	}


	private void createAndSendForEachTenant(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputTypes)
		throws ReportingServiceException {

		Map<String, TenantInfo> enabledTenants=multitenancyInfoService.getEnabledLocalAndRemoteTenants();
		// Holds the first error so that one tenant's failure does not stop reports for the
		// remaining tenants; it is rethrown after the loop.
		Throwable failure=null;

		for (TenantInfo ti : enabledTenants.values()) {

			// Each tenant is checked again through the static isEnabled before any work is done
			// for it.
			if (isTenantDisabled(ti.getIdentifier())) {
				continue;
			}

			// skip if remote tunnel is not yet established
			if ((ti.isRemoteTenant()) && !mspPreLoadService.isConnected(ti.getIdentifier())) {
				// A remote tenant without a connected tunnel is skipped with no event and no
				// recorded failure.
				continue;
			}

			// These are fresh for each tenant, so counts and cleanup cover only the current
			// tenant's reports.
			List<GeneratedReport> reports=new ArrayList<>();
			int totalItemAmount=0;
			int protectedItemAmount=0;

			try {
				for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {

					// runAs executes the closure under the tenant's identifier, so the local
					// branch collects data in that tenant's context.
					CreateProtectionCoverageReportResponse response=new RunAsClosure() {

						@SuppressWarnings("unchecked")
						@Override
						public <T> T execute() throws Exception {

							if (ti.isRemoteTenant()) {

								// The zone is sent as its millisecond offset at the current
								// instant (Joda treats a null instant as now), and the output type
								// is converted to the API's export type.
								InvokeMethodSyncRequest<?, ?> request=new InvokeMethodSyncRequest<>().setAction(ReportingManagement.class.getSimpleName())
									.setMethodName("createProtectionCoverageReport2").setTenantUuid(ti.getIdentifier()).
									setParameters(clientZone.getOffset(null), DtoHelperService.convertTo(ApiConstants.EXPORT_TYPE.class, outputType));

								CreateProtectionCoverageReportResponseDto dto=(CreateProtectionCoverageReportResponseDto)mspPreLoadService.invokeMethodSync(
									request);
								// Wraps the remote DTO in the same response type the local branch
								// returns, so the accumulation below handles both alike.
								return (T)new CreateProtectionCoverageReportResponse(toGeneratedReport(outputType, dto.getReport(), dto.getHtmlReport()),
									dto.getTotalItemAmount(),
									dto.getProtectedItemAmount());

							} else {
								CreateProtectionCoverageReportRequest request=createReportRequest(clientZone, outputType);
								return (T)createProtectionCoverageReportOperation.run(request);
							}
						}

					}.runAs(ti.getIdentifier());

					totalItemAmount+=response.getTotalItemAmount();
					protectedItemAmount+=response.getProtectedItemAmount();
					reports.add(response.getReport());
				}

				String hostnameOrIp=getHostname();
				// Only one host value fits in the multi-tenant title, so the IP replaces the
				// hostname when the hostname renders as N/A.
				if ("N/A".equals(hostnameOrIp)) {
					hostnameOrIp=getHostIp();
				}

				// send
				String title=Lang.get("service.reporting.pc.report.title.multi.tenant", hostnameOrIp, ti.getName(), protectedItemAmount, totalItemAmount);
				sendReports(recipientList, title, reports);
			} catch (Throwable t) {
				for (GeneratedReport report : reports) {
					deleteAllFiles(report);
				}
				alerter.eventWarning(EventConstants.SOURCE.REPORTING, new CannotCreateProtectionCoverageReportEvent(Utils.getDescription(t)));
				if (failure == null) {
					failure=t;
				}
			}
		}
		// Only the first failure is rethrown; later ones appear only as warning events.
		if (failure != null) {
			throw new ReportingServiceException(failure);
		}
	}
	
	@Override
	protected String getHostname() {
		// The hostname goes through prettyEmpty before it is compared with N/A in the per-tenant
		// title logic.
		return RenderingUtils.prettyEmpty(NetUtils.getHostname());
	}

	@Override
	protected String getHostIp() {
		return RenderingUtils.prettyEmpty(NetUtils.getLocalIp().getIp());
	}

	//---------------------------------------------------------------
	// Protected methods

	protected boolean isMultiTenancyModeEnabled() {
		return MultitenancyInfoService.isMultitenancyModeEnabled();
	}

	protected boolean isMasterTenant() {
		return MultitenancyInfoService.isMasterTenant();
	}

	protected boolean isTenantDisabled(String identifier) {
		return !MultitenancyInfoService.isEnabled(identifier);
	}

	/**
	 * Each call builds a new request carrying only the zone and the output type.
	 */
	protected CreateProtectionCoverageReportRequest createReportRequest(final DateTimeZone clientZone, final ReportingConstants.OUTPUT_TYPE outputType) {
		return new CreateProtectionCoverageReportRequest().setClientZone(clientZone).setOutputType(outputType);
	}
	
}
