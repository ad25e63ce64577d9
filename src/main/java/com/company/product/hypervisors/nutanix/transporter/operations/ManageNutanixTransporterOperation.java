/*
 * Creates and edits transporter hosts of the NUTANIX type from three request kinds. deploy fills a
 * host placed by cluster, storage container and network and marks it DEPLOY_PENDING. add attaches
 * a host to an existing virtual machine, takes its address from that VM's primary IP, stores SSH
 * credentials and marks it CREATE_PENDING. updateDeploymentInfo is the hook the base class calls
 * to copy credentials from an update request. deploy and add follow one sequence: decide whether
 * the host is new, lock an existing host exclusively, copy common fields, create state and
 * deployment info only for new hosts, save, log, and release the lock in finally.
 */
package com.company.product.hypervisors.nutanix.transporter.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class ManageNutanixTransporterOperation extends AbstractManageTransporterOperation {

    public EditTransporterResponse deploy(
            DeployNutanixTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;

        try {
            // A request without a valid id means a new host, and assertCanAdd is checked only in
            // that case, before anything is built.
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");

            // A new host has no saved row to lock, so lock stays null; an existing host is locked
            // exclusively for deployment until the finally block releases it.
            lock = isNew
                    ? null
                    : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            // The chosen day becomes an end moment of 23:59:59.999 on that day, while its own
            // hour, minute and second become a separate start time. For example, a request value
            // at 14:30:05 gives an end of 23:59:59.999 that same day and a start time of 14:30:05.
            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();

            // These common fields are copied on every call, for new and existing hosts alike; host
            // is blanked here, whereas add fills it from the VM's primary address.
            th.setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost("")
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate((disableDebugLoggingDate != null) ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime((disableDebugLoggingDate != null) ?
                            new java.sql.Time(
                                    disableDebugLoggingDate.getHourOfDay(),
                                    disableDebugLoggingDate.getMinuteOfHour(),
                                    disableDebugLoggingDate.getSecondOfMinute())
                            : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            // Only a new host gets fresh state, runtime and deployment info, plus the local,
            // firewalled and prevent-modification flags, with monitorAddressChanges mirroring
            // local. An existing host keeps all of these, so it must already carry deployment info
            // for the next step.
            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();

                th.setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // Cluster is looked up only when an id is given and is null otherwise, while storage
            // container and network are always looked up by id. Username and SSH port are fixed
            // values here rather than taken from the request.
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            deploymentInfo
                    .setCluster(
                            (request.getClusterId() == null)
                                    ? null
                                    : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setStorageContainer(gr.get(StorageContainer.class, request.getStorageContainerId()))
                    .setNetwork(gr.get(Network.class, request.getNetworkId()))
                    .setIpConfigurationMode(request.getIpConfigurationMode())
                    .setIpAddress(request.getIpAddress())
                    .setSubnetMask(request.getSubnetMask())
                    .setDefaultGateway(request.getDefaultGateway())
                    .setDnsConfigurationMode(request.getDnsConfigurationMode())
                    .setPrimaryDns(request.getPrimaryDns())
                    .setSecondaryDns(request.getSecondaryDns())
                    .setUsername("nkvuser")
                    .setSshPort(2221);

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());

            // Resets the state so the host reads as a waiting deployment: alert cleared, status
            // NONE, state OK, progress 0.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);

            // th is reassigned to what save returns, so the log entry and the response are built
            // from that instance.
            th = gr.save(th);

            alerter.l7info(
                    Options.prefixedBy(th),
                    isNew ? "services.transporter.created" : "services.transporter.modified",
                    th.getName(),
                    th.toString());

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    public EditTransporterResponse add(
            AddNutanixTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;

        try {
            // Here a new host is detected by a non-positive id, unlike deploy's isValidId check.
            boolean isNew = request.getId() <= 0;
            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");

            // Same locking as deploy, but recorded under the edit reason.
            lock = isNew
                    ? null
                    : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();

            th.setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate((disableDebugLoggingDate != null) ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime((disableDebugLoggingDate != null) ?
                            new Time(
                                    disableDebugLoggingDate.getHourOfDay(),
                                    disableDebugLoggingDate.getMinuteOfHour(),
                                    disableDebugLoggingDate.getSecondOfMinute())
                            : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            if (isNew) {
                // New hosts start in the initial creation state rather than the deployment state
                // that deploy uses.
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();

                th.setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // The VM is required even when editing; a missing one fails this assertion and the
            // whole call.
            VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmId());
            ValidationUtils.assertNotNull(vm, "common.no.item");
            th.setHost(vm.getPrimaryIpAddress());

            // The host ends up as the VM's primary address when that is non-empty, and as an empty
            // string when it is null or empty, so this path never leaves host null.
            if (!StringUtils.isEmpty(vm.getPrimaryIpAddress())) {
                th.setHost(vm.getPrimaryIpAddress());
            } else {
                th.setHost("");
            }

            // A blank request name falls back to the VM's name; for example, an empty name with a
            // VM named "app01" gives "app01".
            if (StringUtils.isEmpty(th.getName())) {
                th.setName(vm.getName());
            }

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Unlike deploy, only the cluster and VM links are set here, and the addressing fields
            // keep their earlier values. Credentials come from the request, and the downloaded
            // flag is forced to true.
            deploymentInfo
                    .setCluster(
                            (request.getClusterId() == null)
                                    ? null
                                    : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setVm(vm)
                    .setUsername(request.getUsername())
                    .setSshPort(request.getSshPort())
                    .setWasInfoDownloaded(true);

            // the placeholder password means the stored one is kept
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                // A null password does not match the placeholder, so here it overwrites the stored
                // value, whereas updateDeploymentInfo skips null.
                deploymentInfo.setPassword(request.getPassword());
            }

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());

            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);

            th = gr.save(th);

            alerter.l7info(
                    Options.prefixedBy(th),
                    isNew ? "services.transporter.created" : "services.transporter.modified",
                    th.getName(),
                    th.toString());

            // The added event fires after every successful save, including edits of an existing
            // host.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @Override
    protected void updateDeploymentInfo(final TransporterHost th, AddTransporterRequest request)
            throws TransporterServiceException {
        // Any other request type is rejected with a localized message; the pattern binding
        // supplies updateRequest for the lines below.
        if (!(request instanceof UpdateNutanixTransporterRequest updateRequest)) {
            throw new TransporterServiceException(
                    Lang.get("services.transporter.is.not.instance.of"));

        }


        // Assumes the host already has deployment info. Username and SSH port are always
        // overwritten, even with null, and the downloaded flag is set to true.
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        deploymentInfo
                .setUsername(updateRequest.getUsername())
                .setSshPort(updateRequest.getSshPort())
                .setWasInfoDownloaded(true);

        String password = ((UpdateNutanixTransporterRequest) request).getPassword();
        // The password changes only when a real value is sent: both null and the placeholder leave
        // the stored password as it was.
        if (password != null && !"$FAKE_PASSWORD$".equals(password)) {
            deploymentInfo.setPassword(password);
        }
    }
}
