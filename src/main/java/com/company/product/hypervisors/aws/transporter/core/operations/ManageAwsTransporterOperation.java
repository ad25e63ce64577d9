/*
 * Creates and updates AWS-type transporter hosts and saves them through the shared repository `gr`
 * inherited from the base operation. `deploy` records a host that is still to be deployed and
 * leaves it in the DEPLOY_PENDING change status. `add` registers an already running EC2 instance:
 * it copies host address, name, instance type and platform from that instance and fetches its
 * inbound filter from the deployment service. Both methods follow the same order: check whether a
 * new host may be added, load or create the host, lock it if it already exists, fill it, reset its
 * state, save, log, and unlock in `finally`. `updateDeploymentInfo` is the AWS hook of the base
 * edit flow and accepts only AWS update requests.
 */
package com.company.product.hypervisors.aws.transporter.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides AWS-specific operations with transporters.
 *
 */
@Component
public class ManageAwsTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * One lock-owner label, resolved once from a localized key when the class loads, is shared by
     * `deploy` and `add` for every lock they take.
     */
    private static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.create"));

    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    /**
     * Deploys specified AWS transporter.
     */
    public EditTransporterResponse deploy(DeployAwsTransporterRequest request) throws AwsTransporterServiceException {
        // Stays null for new hosts because an unsaved object is never locked; the `finally` block
        // hands whatever value it holds to `unlock`.
        LockResult<TransporterHost> lock = null;
        try {
            // A request without a valid id means "create"; otherwise it edits the stored host with
            // that id, and the quota check `assertCanAdd` runs only for creation.
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }

            // Get transporter
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            // Catches an id that matches no stored host; the resulting failure is wrapped by the
            // catch block below like any other error.
            ValidationUtils.assertNotNull(th, "common.no.item");

            // Lock transporter
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            // Add/modify host data
            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
            // The debug-logging end is pushed to the last millisecond of the chosen day, while the
            // start time keeps the original clock time, e.g. 14:30:05 on that day gives an end of
            // 23:59:59.999 and a start of 14:30:05. The host address is cleared to an empty string
            // here.
            th
                    .setType(TransporterHost.TYPE.AWS)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost("")
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            // Set default values if new
            if (isNew) {
                // Only a new host gets fresh state, runtime and deployment objects; an existing
                // host keeps its own, so `getAwsDeploymentInfo()` below must be non-null for
                // stored hosts.
                final StateInfo si = StateInfo.createAfterInitialDeploymentState();
                final RuntimeInfo ri = new RuntimeInfo();
                final AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();
                th
                        .setAwsDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // Add information from request to deployment info
            final AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            // Region, subnet and zone are looked up only when an id is given; a null id clears the
            // stored reference. SSH port and user name are fixed constants here rather than
            // request values.
            deploymentInfo
                    .setRegion(request.getRegionId() == null ? null : gr.get(Region.class, request.getRegionId()))
                    .setSubnet(request.getSubnetId() == null ? null : gr.get(Subnet.class, request.getSubnetId()))
                    .setAvailabilityZone(request.getAvailabilityZoneId() == null ? null : gr.get(AvailabilityZone.class, request.getAvailabilityZoneId()))
                    .setInboundFilter(request.getInboundFilter())
                    .setInstanceType(request.getInstanceType())
                    .setOperationMode(request.getOperationMode())
                    .setAutoConfigureVpc(request.getAutoConfigureVpc())
                    .setIsWindowsPlatform(request.getIsWindowsPlatform())
                    .setSshPort(2221)
                    .setUserName("nkvuser");

            // Apply changes and save
            th.applyEditChanges();
            // After the edit changes are applied, the state is reset: alert cleared, change status
            // DEPLOY_PENDING, status NONE, state OK and progress 0.
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
            // The saved instance replaces the local one, so the log line and the response use what
            // the repository returned.
            th = gr.save(th);
            alerter.l7info(
                    Options.prefixedBy(th),
                    isNew ? "services.transporter.created" : "services.transporter.modified",
                    th.getName(),
                    th.toString()
            );

            // Build response
            return new EditTransporterResponse(th);

        } catch (Throwable t) {
            // Every failure, including validation and lock errors, reaches callers as an
            // AwsTransporterServiceException wrapping the cause.
            throw new AwsTransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Add existing AWS transporter.
     */
    public EditTransporterResponse add(AddAwsTransporterRequest request) throws AwsTransporterServiceException {
        // Same locking contract as `deploy`, but the lock reason is EDIT_TRANSPORTER.
        LockResult<TransporterHost> lock = null;
        try {

            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }

            // Get transporter
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");

            // Lock transporter
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            // Add/modify host data
            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
            th
                    .setType(TransporterHost.TYPE.AWS)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            // Set default values if new
            if (isNew) {
                final StateInfo si = StateInfo.createAfterInitialDeploymentState();
                final RuntimeInfo ri = new RuntimeInfo();
                final AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();
                th
                        .setAwsDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // Get existing EC2 instance
            Ec2Instance ec2Instance = gr.get(Ec2Instance.class, request.getEc2InstanceId());
            // The host address comes from the EC2 instance when it has a non-empty host name or
            // IP; otherwise it is set to an empty string.
            if (!StringUtils.isEmpty(ec2Instance.getHostNameOrIp())) {
                th.setHost(ec2Instance.getHostNameOrIp());
            } else {
                th.setHost("");
            }
            // A name is derived only when the request left it empty, so a name given by the user
            // is never overwritten.
            if (StringUtils.isEmpty(th.getName())) {
                String instanceName = ec2Instance.getName();
                // When a ")" follows the first "(", the text between the first "(" and the last
                // ")" is kept, e.g. "web (db-01)" becomes "db-01"; a name without brackets is used
                // whole.
                if (instanceName.contains("(") && instanceName.lastIndexOf(")") > instanceName.indexOf("(")) {
                    instanceName = instanceName.substring(instanceName.indexOf("(") + 1, instanceName.lastIndexOf(")"));
                }
                // Names longer than 50 characters are shortened to 50 with an ellipsis.
                if (instanceName.length() > 50) {
                    instanceName = RenderingUtils.ellipsis(instanceName, 50);
                }
                th.setName(instanceName);
            }

            // Add information from request to deployment info
            final AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            // The deployment state is marked as already installed and info as downloaded. Instance
            // type and platform come from the EC2 instance, while operation mode, key material,
            // SSH port and user come from the request.
            deploymentInfo
                    .setEc2Instance(ec2Instance)
                    .setOperationMode(request.getOperationMode())
                    .setKeyMaterial(request.getKeyMaterial())
                    .setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED)
                    .setInstanceType(ec2Instance.getInstanceType())
                    .setIsWindowsPlatform(ec2Instance.isWindowsPlatform())
                    .setWasInfoDownloaded(true)
                    .setSshPort(request.getSshPort())
                    .setUserName(request.getUserName());

            // Get inbound filter
            List<String> inboundFilter = awsTransporterDeploymentService.getInboundFilter(ec2Instance);
            // The inbound filter is read from the instance through the deployment service, not
            // taken from the request.
            deploymentInfo.setInboundFilter(inboundFilter);

            // Apply changes and save
            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Unlike `deploy`, the change status becomes CREATE_PENDING; the rest of the state
            // reset is the same.
            th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
            th = gr.save(th);
            alerter.l7info(
                    Options.prefixedBy(th),
                    isNew ? "services.transporter.created" : "services.transporter.modified",
                    th.getName(),
                    th.toString()
            );
            // A TransporterAddedEvent is raised after saving, both for new hosts and for edits of
            // existing ones.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            // Build response
            return new EditTransporterResponse(th);

        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Called by the base edit operation. Only an UpdateAwsTransporterRequest is accepted: user
     * name, SSH port, operation mode and instance type are overwritten, and downloaded info is
     * marked true.
     */
    @Override
    protected void updateDeploymentInfo(final TransporterHost th, final AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateAwsTransporterRequest) {
            UpdateAwsTransporterRequest updateRequest = (UpdateAwsTransporterRequest) request;
            final AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            deploymentInfo
                    .setUserName(updateRequest.getUsername())
                    .setSshPort(updateRequest.getSshPort())
                    .setWasInfoDownloaded(true)
                    .setOperationMode(updateRequest.getOperationMode())
                    .setInstanceType(updateRequest.getInstanceType());
        } else {
            // Any other request type fails with a localized message, and the deployment info is
            // left untouched.
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }
}
