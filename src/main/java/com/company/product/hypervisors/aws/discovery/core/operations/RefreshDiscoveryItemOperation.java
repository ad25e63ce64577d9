/*
 * run takes the item's exclusive lock and hands over to doRefresh. doRefresh marks the item
 * UPDATING, rejects a second item with the same access key, and reads the covered regions from AWS
 * before any inventory write. A single write then stores the result. A new item's result is saved
 * whole. An existing item's result is compared with what createInitialContext loads from storage:
 * inserts and updates are saved, vanished rows are flagged, the ICT job check runs, and deleteData
 * removes them. Success sets the state OK and may push new keys to S3 repositories and import the
 * on-board transporter. Failure goes through handleFailure and report and leaves the item
 * INACCESSIBLE.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one AWS account under an exclusive lock: every region it covers is read again (zones,
 * VPCs, subnets, security groups, key pairs, instances with their volumes and interfaces, tags,
 * replica AMIs, S3 buckets), the differences are saved, and what vanished is removed unless a job,
 * repository or transporter still uses it (then it stays, marked NOT_FOUND).
 */
@Component("AwsRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {

    /**
     * Used both to read AWS in discover and by report to attach alerts to the item when errors do
     * not go to an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;
    @Autowired
    private IctService ictService;
    /**
     * Qualified by bean name to pick the AWS variant; deleteData hands it the planned removals
     * before anything is removed.
     */
    @Autowired
    @Qualifier("AwsFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private Ec2InstanceService ec2InstanceService;
    @Autowired
    private AwsTransporterService awsTransporterService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private BackupService backupService;

    /**
     * A lock failure is swallowed only when the request asks to skip on it; every other failure is
     * reported and rethrown wrapped.
     */
    public void run(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        // Stays null until the lock is held; the catch uses that to tell a failed lock attempt
        // from a later failure.
        LockResult lock = null;
        AwsDiscoveryItem di = request.getDiscoveryItem();
        try {
            // Exclusive, with REFRESH as the reason, so a second refresh of the same item fails
            // here instead of running alongside this one.
            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            // doRefresh catches its own failures, so what reaches the catch below comes from
            // taking the lock, from the steps of doRefresh before its try, or from its failure
            // handling.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // Only a lock failure, with no lock held and skipOnLockFail set, returns quietly;
            // refreshOrphanedDiscoveryItems sets that flag so an item held by another refresh is
            // not reported.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Reports the description of the raw throwable; unlike handleFailure, this path does
            // not classify the root cause.
            report(di, request.getPreferredErrorTarget(), new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            throw new AwsDiscoveryServiceException(t);
        } finally {
            // Runs on every exit, including the quiet return, so a held lock is not left behind.
            lockService.unlock(lock);
        }
    }

    private void doRefresh(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Start of the run: passed to discover and used for the durations in the updated and
        // failed events; a run started 42 seconds earlier reports 42.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // Read from the caller's copy before reattaching. It decides between saving everything and
        // comparing, and whether a failure removes the saved contents.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo()
                .setItemType(getDiTypeName())
                .setName(di.getName())
                .setTitle(Lang.toKey("name.aws"));
        // Kept so that progress can be set to 100 on success or to 0 on failure.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        try {
            // From here on the method works on the stored copy, so later setters and state changes
            // act on current data.
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.starting", di.getName(), di.getAccessKey(), di.getId());
            // Marks the item as being refreshed before any AWS call.
            awsDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // Example: this item has id 7 and access key K. If item 9 also has K, the loop meets
            // item 9 and throws, and handleFailure turns that into EventError64 naming item 9.
            // Finding only the item itself passes.
            for (AwsDiscoveryItem candidate : awsDiscoveryItemService.getByAccessKey(di.getAccessKey())) {
                if (!candidate.getId().equals(di.getId())) {
                    throw new DuplicateAccountException(candidate);
                }
            }

            // The region ids the account covers. discover reads all of them before the write below
            // begins, so a failing AWS call leaves the inventory rows untouched.
            List<String> regionIds = awsDiscoveryItemService.getRegions(di);
            AwsDiscoveryContext newContext = DiscoveryUtils.discover(di, regionIds, hypervisorDiscoveryService, startTime, alerter);
            // Effectively final copy, needed because di is reassigned below and the lambda needs a
            // fixed reference.
            AwsDiscoveryItem finalDi = di;
            gr.write(() -> {
                // A new item has nothing stored to compare against, so the whole discovered
                // context is inserted.
                if (isNew) {
                    saveData(newContext);
                } else {
                    // Loaded inside the same write as the saves that follow.
                    AwsDiscoveryContext initialContext = createInitialContext(finalDi);
                    AwsComparedContext compared = DiscoveryUtils.compare(newContext, initialContext);
                    // Inserts are saved before updates, and each is saved in saveData's
                    // parent-first order.
                    saveData(compared.getInsertContext());
                    saveData(compared.getUpdateContext());
                    // The order is flag, then ICT, then delete; deleting first would hide the
                    // vanished objects from the job checks.
                    markNotFound(compared.getDeleteContext());
                    try {
                        // Runs synchronously for AWS jobs; a failure is only logged and does not
                        // stop the removal or the refresh.
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
                                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.AWS));
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    // Removal comes last. deleteData logs its own failures, so a failed removal
                    // does not fail the refresh.
                    deleteData(finalDi, compared.getDeleteContext());
                }
            });
            alerter.updateProgressAndDescription(event, 100, null);
            // Read before setState, whose returned item then replaces di. Only an edited item,
            // never a new one, pushes keys to repositories.
            boolean credentialChanged = !isNew && di.isCredentialChanges();
            // The returned item replaces di, so the event and the repository update both use it.
            di = awsDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            if (credentialChanged) {
                refreshBackupRepositoryCredential(di);
            }
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // Runs after the updated event has been sent; its failures are only logged.
            importOnboardTransporter();
        } catch (Throwable t) {
            // Every failure ends up here, including DuplicateAccountException. Each reporting step
            // below has its own try, so one failing step does not skip the next.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                alerter.updateProgressAndDescription(event, 0, null);
                handleFailure(di, preferredErrorTarget, t, isNew);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                // Attempted even if handleFailure threw, so the state reflects the failed refresh.
                awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * The account's S3 repositories take its new keys and are refreshed with them. A failed
     * repository refresh leaves the account's refresh done.
     */
    private void refreshBackupRepositoryCredential(AwsDiscoveryItem di) {
        // The repository service returns the repositories it updated with the account's current
        // keys; each of them is then discovered silently and synchronously.
        for (BackupRepository br : backupRepositoryService.refreshAwsBackupRepositoryCredential(di.getId(), di.getAccessKey(), di.getSecretAccessKey())) {
            try {
                // A failure on one repository is logged, and the loop goes on with the next one.
                backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(br));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * With the on-board transporter created automatically, the server's own instance, once an account's refresh has
     * found it, gets the local transporter imported as its AWS transporter. A failed import leaves the refresh done.
     */
    private void importOnboardTransporter() {
        try {
            // Both conditions must hold; the setting counts as false when it is absent.
            if (settingsService.getBooleanValue(SettingsConstants.SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, false)
                    && ec2InstanceService.getLocalEc2InstanceId() != null) {
                awsTransporterService.importOnboardAwsTransporter(new ImportOnboardAwsTransporterRequest());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Parents before children, so every reference points at a saved row.
     */
    private void saveData(AwsDiscoveryContext context) {
        // Example: a subnet refers to its VPC and a VPC to its region, so regions are saved first,
        // then VPCs, then subnets. Moving a line after one that refers to it would save a
        // reference to an unsaved row.
        gr.save(context.getRegions());
        gr.save(context.getAvailabilityZones());
        gr.save(context.getVpcs());
        gr.save(context.getSubnets());
        gr.save(context.getSecurityGroups());
        gr.save(context.getKeyPairs());
        gr.save(context.getTags());
        gr.save(context.getReplicaAmis());
        gr.save(context.getBuckets());
        // Instances are saved after the rows they refer to and before volumes and network
        // interfaces, which are looked up by their instance.
        gr.save(context.getEc2Instances());
        gr.save(context.getVolumes());
        gr.save(context.getNetworkInterfaces());
    }

    /**
     * Vanished instances, AMIs and buckets keep their rows until deleteData, marked NOT_FOUND, so
     * the ICT run sees them.
     */
    private void markNotFound(AwsDiscoveryContext context) {
        for (Ec2Instance instance : context.getEc2Instances()) {
            instance.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        for (Ami ami : context.getReplicaAmis()) {
            ami.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        for (Bucket bucket : context.getBuckets()) {
            bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        // Saved explicitly. Only these three kinds are flagged; vanished rows of other kinds go
        // straight to deleteData.
        gr.save(context.getEc2Instances());
        gr.save(context.getReplicaAmis());
        gr.save(context.getBuckets());
    }

    /**
     * Removes what vanished except what the filter spares; failures are only logged.
     */
    private void deleteData(AwsDiscoveryItem di, AwsDiscoveryContext deleteContext) {
        try {
            // Map from each inventory type to the ids of that type's rows that should be removed.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            // The filter works on this same map; the entries it leaves are the ones removed below.
            filterRemoveListOperation.run(plannedForRemoval);
            // Dumps the plan into the item's log before anything is removed.
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.removal.dump",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                // Types whose id set is null or empty are skipped.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    // The type key resolves to an entity class, and all ids of that class are
                    // removed together.
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            // Any failure stops the remaining removals and is only logged; the refresh still
            // counts as done.
            alerter.error(t);
        }
    }

    /**
     * Everything stored for the account's regions.
     */
    private AwsDiscoveryContext createInitialContext(AwsDiscoveryItem di) {
        AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
        // Starts from the item's stored regions. Every other kind is reached through them, so rows
        // not under one of these regions are left out.
        for (Region region : gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di)) {
            context.getRegions().add(region);
            context.getAvailabilityZones().addAll(gr.getMultipleByAttribute(AvailabilityZone.class, null, "region", region));
            List<Vpc> vpcs = gr.getMultipleByAttribute(Vpc.class, null, "region", region);
            context.getVpcs().addAll(vpcs);
            for (Vpc vpc : vpcs) {
                // Subnets hang off VPCs rather than regions, so they are gathered VPC by VPC.
                context.getSubnets().addAll(gr.getMultipleByAttribute(Subnet.class, null, "vpc", vpc));
            }
            context.getSecurityGroups().addAll(gr.getMultipleByAttribute(SecurityGroup.class, null, "region", region));
            context.getKeyPairs().addAll(gr.getMultipleByAttribute(KeyPair.class, null, "region", region));
            context.getTags().addAll(gr.getMultipleByAttribute(Tag.class, null, "region", region));
            context.getReplicaAmis().addAll(gr.getMultipleByAttribute(Ami.class, null, "region", region));
            context.getBuckets().addAll(gr.getMultipleByAttribute(Bucket.class, null, "region", region));
            List<Ec2Instance> instances = gr.getMultipleByAttribute(Ec2Instance.class, null, "region", region);
            context.getEc2Instances().addAll(instances);
            for (Ec2Instance instance : instances) {
                // Volumes and network interfaces hang off instances, so they are gathered instance
                // by instance.
                context.getVolumes().addAll(gr.getMultipleByAttribute(Volume.class, null, "ec2Instance", instance));
                context.getNetworkInterfaces().addAll(gr.getMultipleByAttribute(NetworkInterface.class, null, "ec2Instance", instance));
            }
        }
        return context;
    }

    private void handleFailure(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable t, boolean isNew) {
        // Classified on the root cause, because the thrown error may wrap the AWS error or the
        // duplicate-key exception.
        Throwable rootCause = Utils.getRootCause(t);
        AbstractEvent alarm;
        // The checks run in order. A duplicate key gives EventError64 naming the existing item.
        // Authorization and permission failures get localized messages. Anything else uses the
        // root cause's description.
        if (rootCause instanceof DuplicateAccountException duplicate) {
            alarm = new EventError64(di, getDiTypeName(), duplicate.existingDi);
        } else if (AwsUtils.isNotAuthorizedException(rootCause)) {
            alarm = new EventError63(di, getDiTypeName(), Lang.get("aws.services.discovery.credentials.incorrect"));
        } else if (AwsUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new EventError63(di, getDiTypeName(), Lang.get("aws.services.discovery.insufficient.permissions",
                    Utils.getDescription(rootCause)));
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        report(di, preferredErrorTarget, alarm);
        // When a new item fails, its saved contents are removed so nothing of a half-done first
        // discovery remains; an existing item keeps its last data.
        if (isNew) {
            try {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    private void report(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            // The request's preferred target decides between raising an alarm and attaching an
            // alert to the item.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, Lang.get("aws.event.di.update.failed.title", di.getName()),
                        alarm.getDescription()));
            }
        } catch (Exception e) {
            // A failed report is logged rather than thrown, so the caller's failure handling goes
            // on.
            alerter.error(e);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.aws.di");
    }

    /**
     * Another item already uses the same access key.
     */
    private static final class DuplicateAccountException extends Exception {
        /**
         * Transient, so serializing the exception leaves the entity out.
         */
        private final transient AwsDiscoveryItem existingDi;

        private DuplicateAccountException(AwsDiscoveryItem existingDi) {
            // The message is the name of the item that already uses the key.
            super(existingDi.getName());
            this.existingDi = existingDi;
        }
    }
}
