/*
 * Picks which member repository of a federated repository a backup should write to.
 * selectTargetRepositoryMember first tries the member that holds the target's latest savepoint. It
 * then checks every other non-excluded member against state, lock, maintenance and free-space
 * rules in canUseRepositoryForBackup. When more than one member passes, selectRepositoryMember
 * narrows the set by applying each priority type in turn through filterCandidates until one member
 * is left. Every check logs its inputs and outcome to the job alerter, and the outcome is returned
 * as a SelectFederatedRepositoryResponse.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"WeakerAccess", "unused"})
public class FederatedRepositoryMemberSelectorService {

    @Autowired protected GenericResolver gr;
    @Autowired @Qualifier("AlerterJobs") protected Alerter alerter;
    @Autowired private BackupService backupService;
    @Autowired protected LockService lockService;
    @Autowired protected OperationService operationService;
    @Autowired @Qualifier("SettingsService") protected SettingsService settingsService;
    @Autowired private FederatedRepositoryPriorityCalculatorService federatedRepositoryPriorityCalculatorService;
    @Autowired private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    // Outcome of checking one member. The order of tests in canUseRepositoryForBackup decides
    // which failure is reported when several apply.
    private enum CHECK_REPOSITORY_RESULT {
        OK
        ,CONDITION_FAILED
        ,SPACE_FAILED
        ,LOCK_FAILED_BY_DISCOVERY
        ;
        public boolean isSuccess() {
            return OK.equals(this);
        }

        public boolean isOutOfSpace() {
            return SPACE_FAILED.equals(this);
        }

        public boolean isLockFailedByDiscovery() {
            return LOCK_FAILED_BY_DISCOVERY.equals(this);
        }
    }
    // Priority rounds applied in this order. A round runs only while more than one candidate is
    // left, so an earlier type outranks a later one.
    private static final List<FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE> pointPriorityTypes
            = CollectionUtils.arl(
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.BACKUP_CHAIN
            ,FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.CONCURRENT_TASK
            ,FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.SPACE
            ,FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.DEFAULT
    );

    // Returns a success response naming the chosen member, or a failed response whose reason says
    // whether every checked member was out of space or blocked by a discovery lock. The caller's
    // excludedRepositoryIds list is added to here, so members already rejected stay excluded in
    // later calls with the same list.
    public SelectFederatedRepositoryResponse selectTargetRepositoryMember(
            BackupRepository frBr
            , Identifiable sourceItem
            , BackupObject targetBackupObject
            , boolean isFullBackup
            , List<Long> excludedRepositoryIds

    ) throws FederatedRepositoryMemberSelectorServiceException {
        // Any Throwable, including a failing lookup or calculation, is logged and rethrown wrapped
        // in FederatedRepositoryMemberSelectorServiceException.
        try {
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(frBr);

            // The first estimate honours isFullBackup, so an incremental is sized as an
            // incremental only when the latest savepoint's member is tried.
            long spaceNeeded = federatedRepositorySpaceUsageStatisticService
                    .calculateRequireSpace(sourceItem, targetBackupObject, isFullBackup);

            alerter.l7info(
                    Options.prefixedBy(frBr)
                    , "services.jobrunner.jo.action.repository.detect.member.start"
                    , sourceItem.toString()
                    , (targetBackupObject != null ? targetBackupObject.toString() : null)
                    , isFullBackup
                    , spaceNeeded
                    , repositoryMembers.stream().map(BackupRepository::getName).collect(Collectors.joining(", "))
                    , excludedRepositoryIds
            );

            // Tri-state flags: null means no member has been checked yet, and true means every
            // checked member failed for that reason.
            Boolean isAllMemberOutOfSpace = null, isAllMemberLockFailedByDiscovery = null;

            // With no target backup object there is no savepoint to follow, so only the general
            // scan below runs.
            if(targetBackupObject != null) {
                Long lastRepositoryId = targetBackupObject.getLastSavepoint().getActualRepositoryId();

                // The latest savepoint's member is skipped entirely if the caller already excluded
                // it.
                if(!excludedRepositoryIds.contains(lastRepositoryId)) {
                    BackupRepository br = gr.get(BackupRepository.class, lastRepositoryId);
                    // try to re-use the member holding the latest savepoint
                    CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(br, spaceNeeded);

                    alerter.l7info(
                            Options.prefixedBy(frBr)
                            , "services.jobrunner.jo.action.repository.detect.member.using.latest"
                            , br.getName(), result
                    );

                    // use latest repository member immediately
                    if(result.isSuccess()) {
                        // The remaining count is the members minus the excluded ones minus the
                        // chosen one; with 5 members and 1 excluded that gives 3.
                        return SelectFederatedRepositoryResponse.success(br, spaceNeeded)
                                .setAvailableMemberRemain(repositoryMembers.size() - excludedRepositoryIds.size() - 1);
                    }

                    // The rejected latest member is excluded so the scan below does not check it
                    // again, and its result seeds both flags.
                    excludedRepositoryIds.add(br.getId());
                    isAllMemberOutOfSpace = result.isOutOfSpace();
                    isAllMemberLockFailedByDiscovery = result.isLockFailedByDiscovery();
                }
            }

            // Every other member is checked against the size of a full backup, so an incremental's
            // smaller estimate only ever applies to reusing the latest savepoint's member.
            if(!isFullBackup) spaceNeeded = federatedRepositorySpaceUsageStatisticService.calculateRequireSpace(sourceItem, targetBackupObject, true);

            /* get all good repositories in FederatedRepository */
            Map<Long, BackupRepository> candidates = new HashMap<>();
            for (BackupRepository member : repositoryMembers) {
                if(excludedRepositoryIds.contains(member.getId())) continue;
                CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(member, spaceNeeded);
                if(result.isSuccess()) {
                    candidates.put(member.getId(), member);
                }
                // A flag stays true only while every result matches: SPACE_FAILED then
                // SPACE_FAILED leaves it true, while SPACE_FAILED then OK turns it false for good.
                if(isAllMemberOutOfSpace == null) isAllMemberOutOfSpace = result.isOutOfSpace();
                else if(isAllMemberOutOfSpace && !result.isOutOfSpace()) isAllMemberOutOfSpace = false;

                if(isAllMemberLockFailedByDiscovery == null) {
                    isAllMemberLockFailedByDiscovery = result.isLockFailedByDiscovery();
                } else if(isAllMemberLockFailedByDiscovery && !result.isLockFailedByDiscovery()) {
                    isAllMemberLockFailedByDiscovery = false;
                }
            }

            alerter.l7info(
                    Options.prefixedBy(frBr)
                    , "services.jobrunner.jo.action.repository.check.member.candidate"
                    , candidates.size()
                    , candidates.keySet().stream().map(candidates::get)
                            .map(BackupRepository::getName).collect(Collectors.joining(", ", "{", "}"))
                    , spaceNeeded
            );

            // If no member was checked at all, both flags are still null and become false, giving
            // reason CONDITION.
            if(candidates.isEmpty())
                return SelectFederatedRepositoryResponse.failed(
                            isAllMemberOutOfSpace != null ? isAllMemberOutOfSpace : false
                            , isAllMemberLockFailedByDiscovery != null ? isAllMemberLockFailedByDiscovery : false
                    );
            else if(candidates.size() == 1)
                return SelectFederatedRepositoryResponse.success(candidates.entrySet().iterator().next().getValue(), spaceNeeded);

            return selectRepositoryMember(frBr, candidates, sourceItem, targetBackupObject, excludedRepositoryIds, spaceNeeded);
        } catch (Throwable t) {
            alerter.error(t);
            throw new FederatedRepositoryMemberSelectorServiceException(t);
        }
    }

    /**
     * @return response with the selected repository member, or a failed response
     */
    private SelectFederatedRepositoryResponse selectRepositoryMember(
            BackupRepository frBr
            , Map<Long, BackupRepository> candidates
            , Identifiable sourceItem
            , BackupObject targetBackupObject
            , List<Long> excludedMemberIds
            , Long spaceNeeded
    ) {
        // The request keeps a reference to the same candidates map that filterCandidates shrinks,
        // so later priority rounds are calculated over the narrowed set.
        PriorityCalculatorRequest request = new PriorityCalculatorRequest(targetBackupObject, sourceItem, candidates, excludedMemberIds);
        // Taken before any filtering, so it counts every member that passed the checks besides the
        // chosen one.
        int availableMemberRemain = candidates.size() - 1;

        alerter.l7info(
                Options.prefixedBy(frBr)
                , "services.jobrunner.jo.action.repository.check.member.point.priority.start"
                , getRepositoryMembersInfo(candidates), excludedMemberIds
        );

        for (FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE priorityType : pointPriorityTypes) {
            Map<Long, Long> priorityPoint = federatedRepositoryPriorityCalculatorService.calculatePriority(priorityType, request);
            // Captured as a string first because filterCandidates removes the non-maximal entries
            // from priorityPoint.
            String priorityPointResult = priorityPoint.toString();

            String beforeCheckingCandidates = getRepositoryMembersInfo(candidates);
            filterCandidates(candidates, priorityPoint);

            String remainCandidates = getRepositoryMembersInfo(candidates);

            alerter.l7info(
                    Options.prefixedBy(frBr)
                    , "services.jobrunner.jo.action.repository.check.member.point.priority.filter"
                    , priorityType
                    , beforeCheckingCandidates
                    , priorityPointResult
                    , remainCandidates
            );

            // The set can empty if the calculator returns points only for ids that are not
            // candidates.
            if(candidates.size() == 0) return SelectFederatedRepositoryResponse.failed();
            if(candidates.size() == 1)
                return SelectFederatedRepositoryResponse.success(candidates.entrySet().iterator().next().getValue(), spaceNeeded)
                            .setAvailableMemberRemain(availableMemberRemain);
        }

        // Reached when every priority type leaves a tie of two or more members; the failure reason
        // is then CONDITION.
        return SelectFederatedRepositoryResponse.failed();
    }

    private String getRepositoryMembersInfo(Map<Long, BackupRepository> repositoryMap) {
        return repositoryMap.keySet().stream().map(repositoryMap::get)
                .map(br -> Lang.get("services.jobrunner.jo.action.repository.check.member.info", br.getId(), br.getName())).collect(Collectors.joining(", ", "[", "]"));
    }

    // Keeps only the candidates whose id has the highest point, and trims priorityPoint to those
    // ids as well. For points {1:3, 2:5, 3:5}, ids 2 and 3 stay. Candidates with no point at all
    // are removed.
    private void filterCandidates(Map<Long, BackupRepository> candidates, Map<Long, Long> priorityPoint) {
        // An empty point map leaves the candidates untouched, so that round has no effect.
        if(priorityPoint.size() == 0) return;

        // keep only the candidates with the highest point
        Long maxPoint = priorityPoint.entrySet().stream()
                .max(Map.Entry.comparingByValue()).get().getValue();

        priorityPoint.entrySet().removeIf(en -> !maxPoint.equals(en.getValue()));

        Iterator<Map.Entry<Long, BackupRepository>> it = candidates.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<Long, BackupRepository> entry = it.next();
            BackupRepository br = entry.getValue();

            if(!priorityPoint.containsKey(br.getId())) {
                it.remove();
            }
        }
    }

    // All checks run and log even when an earlier one has already failed. SPACE_FAILED is reported
    // only when state, lock and maintenance all pass. For example, an exclusive lock that carries
    // the discovery reason yields LOCK_FAILED_BY_DISCOVERY even if space is also short.
    private CHECK_REPOSITORY_RESULT canUseRepositoryForBackup(BackupRepository br, Long spaceNeeded) {
        LockedStatus lockedStatus = lockService.getLockedStatus(br);

        boolean
            isValidLock = isValidLock(br, lockedStatus)
            ,isValidCondition = isValidBasicRequirements(br) && isValidLock
            ,isValidSpace = isValidFreeSpaceRequirements(br, spaceNeeded)
            ,isValid = (isValidCondition && isValidSpace)
            ,isOutOfSpace = (isValidCondition && !isValidSpace);

        CHECK_REPOSITORY_RESULT result = isValid ? CHECK_REPOSITORY_RESULT.OK :
                isOutOfSpace ? CHECK_REPOSITORY_RESULT.SPACE_FAILED :
                        !isValidLock && isLockFailedByDiscovery(lockedStatus) ? CHECK_REPOSITORY_RESULT.LOCK_FAILED_BY_DISCOVERY :
                                CHECK_REPOSITORY_RESULT.CONDITION_FAILED;

        alerter.l7info(
                Options.prefixedBy(br)
                , "services.jobrunner.jo.action.repository.check.member.condition.result"
                , br.getName(), result
        );

        return result;
    }

    // True when the discovery reason is among the lock's reasons, whether or not the lock is
    // exclusive.
    private boolean isLockFailedByDiscovery(LockedStatus lockedStatus) {
        return lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
    }

    private boolean isValidBasicRequirements(BackupRepository br) {
        // ^ always 'false' if any is 'false'
        return isValidState(br) & isValidType(br) && isNotInMaintenance(br);
    }

    // Passes when free space is at least the configured minimum and at least spaceNeeded.
    private boolean isValidFreeSpaceRequirements(BackupRepository br, Long spaceNeeded) {
        // The configured floor applies to every member regardless of backup size. With a 10 GB
        // minimum, 50 GB free and 60 GB needed, the check fails on the second condition.
        long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        long currentFreeSpaceByte = federatedRepositorySpaceUsageStatisticService.getFreeSpace(br);

        boolean isValid = currentFreeSpaceByte >= minFreeSpaceByte && currentFreeSpaceByte >= spaceNeeded;

        alerter.l7info(
                Options.prefixedBy(br)
                , "services.jobrunner.jo.action.repository.select.condition.free.space"
                , minFreeSpaceByte
                , currentFreeSpaceByte
                , spaceNeeded
                , isValid
        );

        return isValid;
    }

    private boolean isValidType(BackupRepository br) {
        // every repository type is accepted
        return true;
    }

    // A detached repository still counts as attached when its transporter host was auto powered
    // off. A member-level federated lock rejects it regardless of accessibility.
    private boolean isValidState(BackupRepository br) {
        boolean isAccessible = br.isAccessible()
                ,isAttached = br.getStateInfo().getAttached() || br.getTransporterHost().getStateInfo().getWasAutoPoweredOff()
                ,isLocked = br.isFederatedRepositoryMemberLocked()
                ,isValid = isAccessible && !isLocked && isAttached;

        alerter.l7info(
                Options.prefixedBy(br)
                , "services.jobrunner.jo.action.repository.select.condition.state"
                , isAccessible, isLocked
                , isAttached
                , isValid
        );

        return isValid;
    }

    // Only an exclusive lock rejects a member; the lock reasons are logged but not used in this
    // decision.
    private boolean isValidLock(BackupRepository br, LockedStatus lockedStatus) {
        Collection<LockingConstants.LOCK_REASON> lockReasons = lockedStatus.getLockReasons();
        boolean
                 isExclusive = lockedStatus.isExclusive()
                ,isValid = !isExclusive
        ;

        alerter.l7info(
                Options.prefixedBy(br)
                , "services.jobrunner.jo.action.repository.select.condition.exclusive.lock"
                , isExclusive
                , isValid
                , lockReasons
        );

        return isValid;
    }

    private boolean isNotInMaintenance(BackupRepository br) {
        // The member counts as in maintenance only when the unique operation registered for its
        // inventory id is a MaintenanceOperation.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        boolean
                 isOnMaintenance = operation instanceof MaintenanceOperation
                ,isValid = !isOnMaintenance
        ;

        alerter.l7info(
                Options.prefixedBy(br)
                , "services.jobrunner.jo.action.repository.select.condition.maintenance"
                , isOnMaintenance
                , isValid
        );

        return isValid;
    }
}
