/*
 * Spring service that fronts AWS transporter management. add, update and deploy pass their
 * requests to the manage operation. Onboard import runs through the import operation, either
 * inline or as a queued task. The info package comes from the deployment service. update, import
 * and getInfoPackage rethrow any Throwable wrapped in AwsTransporterServiceException, while add
 * and deploy return the operation's result directly.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.operations.ImportAwsOnboardTransporterOperation;
import com.company.product.hypervisors.aws.transporter.core.operations.ManageAwsTransporterOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsTransporterService {
	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private AwsTransporterDeploymentService awsTransporterDeploymentService;

	@Autowired
	private ManageAwsTransporterOperation manageAwsTransporterOperation;

	@Autowired
	private ImportAwsOnboardTransporterOperation importAwsOnboardTransporterOperation;

	public EditTransporterResponse add(AddAwsTransporterRequest request)
			throws AwsTransporterServiceException {

		// Exceptions from the operation reach the caller as thrown, without the wrapping that
		// update applies.
		return manageAwsTransporterOperation.add(request);
	}

	public EditTransporterResponse update(UpdateAwsTransporterRequest request)
			throws AwsTransporterServiceException {
		try {
			return manageAwsTransporterOperation.update(request);
		} catch (Throwable t) {
			// Any failure, including unchecked exceptions and Errors, becomes an
			// AwsTransporterServiceException with the original passed to its constructor.
			throw new AwsTransporterServiceException(t);
		}
	}

	public EditTransporterResponse deploy(DeployAwsTransporterRequest request)
			throws AwsTransporterServiceException {

		return manageAwsTransporterOperation.deploy(request);
	}

	/***
	 * Imports the onboard aws transporter described by the request, queued as a
	 * task when the request is asynchronous
	 */
	public void importOnboardAwsTransporter(
			final ImportOnboardAwsTransporterRequest request)
			throws AwsTransporterServiceException {
		try {
			if (request.isAsync()) {
				// The queued closure reports its own outcome on the request through success or
				// failure. Errors raised inside the task never reach the outer catch, which only
				// sees failures from queuing itself.
				enqueue("services.transporter.task.import.aws.name", factory -> {
					try {
						importAwsOnboardTransporterOperation.run(request);
						request.success();
					} catch (Throwable t1) {
						request.failure(t1);
					}
				});

			} else {
				// On the synchronous path the request's success and failure callbacks are not
				// invoked; errors propagate to the outer catch and are wrapped there.
				importAwsOnboardTransporterOperation.run(request);
			}
		} catch (Throwable t) {
			throw new AwsTransporterServiceException(t);
		}
	}

	/***
	 * Return the info package
	 */
	public File getInfoPackage(TransporterHost th)
			throws AwsTransporterServiceException {
		try {
			// Errors while building the metadata file are wrapped the same way as in update and
			// import.
			return awsTransporterDeploymentService.createMetadata(th);
		} catch (Throwable t) {
			throw new AwsTransporterServiceException(t);
		}
	}

	private void enqueue(String taskNameKey, TaskClosure closure) {
		// The task name key is resolved through Lang before queuing, and the task is queued with
		// the account info returned by BasicAccountInfo.create().
		this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}
}
