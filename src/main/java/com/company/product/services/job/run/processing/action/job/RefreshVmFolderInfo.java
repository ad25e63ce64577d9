/*
 * Refreshes stored information for every distinct target VM folder that the job's objects point
 * at, during the job's main run. run hands the context to doRefresh, which first gathers the
 * folder ids inside the closure passed to gr.readAndReturn and then looks up and refreshes each
 * folder in turn. Post run does nothing and carries zero weight.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshVmFolderInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshVmFolderInfo extends AbstractJobAction
		implements SupportsMainRun, SupportsPostRun {
	public static final String BEAN_NAME = "RefreshVmFolderInfo";

	@Autowired
	private FolderService folderService;

	@Override
	public RunJobActionResponse run(final RunJobActionRequest request) {
		// The request is used only for its context.
		return doRefresh(request.getContext());
	}

	@Override
	public int getRunWeight(final JobRunContext jobRunContext) {
		return 1;
	}

	@Override
	public RunJobActionResponse postRun(final RunJobActionRequest request) {
		return RunJobActionResponse.skipped();
	}

	@Override
	public int getPostRunWeight(final JobRunContext jobRunContext) {
		return 0;
	}

	private RunJobActionResponse doRefresh(final JobRunContext jobRunContext) {
		try {
			// A set, so two objects sharing one folder id cause a single refresh.
			final Collection<String> folderVidList = collectUsedVmFolders(jobRunContext.getJob());
			for (final String folderVid : folderVidList) {
				// Checked before each folder, so a stop keeps refreshes already done and skips the
				// rest.
				if (jobRunContext.isStopped()) return RunJobActionResponse.stopped();
				try {
					final Folder folder = InventoryUtils.get(gr, folderVid);
					// An id whose lookup gives null is passed over rather than treated as an
					// error.
					if (folder == null) continue;
					folderService.refreshVmFolder(folder);
				} catch (final Throwable t) {
					// One folder's failure is reported and the loop goes on with the next id.
					alerter.error(t);
				}
			}
			return RunJobActionResponse.succeeded();
		} catch (final Throwable t) {
			alerter.error(t);
			// Even a failure while collecting ids ends as succeeded, as does an empty job, whose
			// loop never runs.
			return RunJobActionResponse.succeeded();
		}
	}

	private Collection<String> collectUsedVmFolders(final Job initialJob) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				// The job is reattached inside the closure before its objects are read.
				final Job job = gr.reattach(initialJob);
				final Set<String> usedVmFolders = new HashSet<String>(5);
				for (final JobObject jo : job.getObjects()) {
					// Objects with a null target folder id add nothing.
					if (jo.getTargetVmFolderVid() != null) usedVmFolders.add(jo.getTargetVmFolderVid());
				}
				return (T) usedVmFolders;
			}
		});
	}
}
