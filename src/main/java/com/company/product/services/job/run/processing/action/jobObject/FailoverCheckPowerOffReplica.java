/*
 * Blocks a real-time replica failover job object while the replica VM is running. After checking
 * the job type, it reattaches the source object. If a source vid is set, it reads the VM's live
 * power state through a VMware service built from the VM's discovery item, inside a readAndReturn
 * closure. Any state other than powered off raises EventRtrf2 and throws. run catches the
 * exception and returns a failure with no reason. A source object without a source vid passes
 * unchecked.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Fails the failover job object if the replica VM is not powered off
 */
@Component(FailoverCheckPowerOffReplica.BEAN_NAME)
@Scope("prototype")
public class FailoverCheckPowerOffReplica extends AbstractJobObjectAction implements SupportsMainJoRun
{
	public static final String BEAN_NAME = "FailoverCheckPowerOffReplicate";

	/**
	 * Only real-time replica failover jobs are accepted by run.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

	/**
	 * Turns the replica's discovery item into the host info used to open a VmwareService
	 * connection.
	 */
	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			Job job = request.getContext().getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

			if (sourceObject.getSourceVid() != null)
			{
				checkReplicaVmPowerOn(sourceObject);
			}
		}
		catch (Exception e)
		{
			alerter.error(e);
			// The failure carries no reason or retry flag; the details are in the alarm already
			// raised and in the logged exception.
			return RunJobObjectActionResponse.failed();
		}

		return RunJobObjectActionResponse.succeeded();
	}

	private void checkReplicaVmPowerOn(final SourceObject sourceObject) throws Exception
	{
		// The closure's Boolean.TRUE result is discarded. Failure is signalled only by the
		// exception thrown from inside it.
		gr.readAndReturn(new ExecuteAndReturnClosure()
		{
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception
			{
				// Read the replica VM's current power state from its host
				VirtualMachine replicateItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				VmwareDiscoveryItem replicateDi = gr.reattach(replicateItem.getDiscoveryItem());
				VmwareHypervisorHostInfo replicateHostInfo = vmwarePluginDtoHelperService.toPluginType(replicateDi);

				VmwareService vmwareService = new VmwareService(replicateHostInfo);

				// The state is read from the host at this moment, not from inventory. Both powered
				// on and suspended count as not powered off and fail the check.
				if (Vm.newObject(replicateItem.getMorId(), vmwareService).getRuntime().getPowerState()
						!= VirtualMachinePowerState.POWERED_OFF)
				{
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventRtrf2(replicateItem.getName()));
					// The alarm is raised before throwing, so the user sees EventRtrf2 even though
					// run reports only a generic failure.
					throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf2.replica.power.on.text"));
				}
				return (T) Boolean.TRUE;
			}

		});
	}
}
