package com.company.product.services.util.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VolatileObjectService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Insures that objects are removed exclusively.
     */
    private final Set<String> currentlyRemoved = Collections.synchronizedSet(new HashSet<>(10));

    /**
     * Generated when the class loads, so the schedule id is the same for every call in one running
     * instance.
     */
    private static final String PERIODIC_SCHEDULE_UUID = UUID.randomUUID().toString();

    /**
     * 240 hours expressed in minutes: 14400. This matches the 10-day TTL in isTtlExpired and the
     * 240-hour limit in removeVolatileObject.
     */
    private static final int DEFAULT_MAX_BACKOFF_MINUTES = 240 * 60;
    /**
     * In effect no cap for the alternative mode. The retry count ends the retries instead.
     */
    private static final int ALTERNATIVE_MAX_BACKOFF_MINUTES = Integer.MAX_VALUE;

    private static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Runs in the enabled tenant's context. Every VO still in CREATED state becomes OBSOLETE,
        // so the periodic task tries to remove it on its next run.
        new RunAsClosureNoReturn() {

            @Override
            public void execute() {
                markAllObsolete();
            }
        }.runAs(request.getTid());
        // only master tenant does that.
        if (request.isMasterTenant()) {
            String name = Lang.get("services.volatile.task");
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule
                            .createPeriodical(PERIODIC_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, 5, null)
                            .beSilent(),
                    (TaskClosure) factory -> processVolatileObjects());
        }
    }

    /**
     * Reports volatile object
     *
     * @param request
     * @return VO id
     */
    public Long create(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
        try {
            // returns null if linked info is absent
            VolatileObject parentVolatileObject = resolveLinkedVo(request);

            // job may be null
            Job job = gr.reattach(request.getJob());

            // VO address extension in case if TargetProxy is in place
            VolatileObjectInfo objectInfo = request.getObjectInfo();
            // The identifier stands in for the name when the name is empty.
            String name = Lang.get("services.volatile.name", request.getObjectType(),
                    StringUtils.isEmpty(request.getObjectName()) ? request.getObjectIdentifier() : request.getObjectName());
            // String.valueOf renders an absent parent type or id as the text "null".
            String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()), String.valueOf(request.getParentIdentifier()));
            String proxyHostVid = null;
            String serializedData = "";
            if (objectInfo != null) {
                proxyHostVid = objectInfo.getTransporterHostProxyInfoVid();
                // Stored as pretty-printed JSON. Without object info, the data is an empty string
                // rather than null.
                serializedData = gson.toJson(objectInfo);
            }

            // Failure counters start at 0 with no timestamp, so the first removal attempt is never
            // held back by backoff. An "obsolete immediately" VO is picked up by the next run.
            VolatileObject vo = new VolatileObject()
                    .setState(request.isObsoleteImmediately() ? VolatileObject.STATE.OBSOLETE : VolatileObject.STATE.CREATED)
                    .setHvType(request.getHvType()).setName(RenderingUtils.ellipsis(name, VolatileObject.MAX_NAME_LEN))
                    .setData(serializedData)
                    .setObjectType(request.getIntegrationObjectType())
                    .setObjectId(request.getObjectIdentifier())
                    .setObjectTypeId(request.getObjectType().getTypeName())
                    .setParentId(request.getParentIdentifier())
                    // parent may be empty
                    .setParentTypeId(request.getParentType() == null ? null : request.getParentType().getTypeName())
                    .setParentVolatileObjectId(parentVolatileObject == null ? null : parentVolatileObject.getId())
                    .setJobId(job == null ? null : job.getId())
                    .setFailureCount(0).setFirstFailure(null)
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setProxyTransporterVid(proxyHostVid);

            gr.saveInNew(vo);

            alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.accounted", name, parentName,
                    parentVolatileObject == null ? Lang.getEnglish("common.na") : parentVolatileObject.getName());
            return vo.getId();
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    private VolatileObject resolveLinkedVo(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
        VolatileObject parentVolatileObject = null;
        if (request.hasLinkedInfo()) {
            // we accept specification of the parent VO as a link on the VO itself where the ID of parent VO is NOT specified -
            // in "addVolatile" all the info is specified of the parent and in case if it really becomes the parent - the final
            // info is the info that was specified right in "addVolatile" call.

            // we search for parent VOs per provided info
            List<VolatileObject> candidates = getVolatileObjects(request.getHvType(), CollectionUtils.arl(request.getLinkedObjectType()),
                    CollectionUtils.arl(request.getLinkedObjectIdentifier()), request.getLinkedParentType(), request.getLinkedParentIdentifier());

            // the state of the parent VO does not matter here
            if (candidates.isEmpty()) {
                // Exactly one candidate is accepted. None and several both fail the whole create
                // call.
                throw new VolatileObjectServiceException(Lang.get("services.volatile.no.parent"));
            } else if (candidates.size() > 1) {
                throw new VolatileObjectServiceException(Lang.get("services.volatile.many.parents"));
            } else {
                parentVolatileObject = candidates.get(0);
                // VO that is specified must NOT have its own parent
                if (parentVolatileObject.getParentVolatileObjectId() != null) {
                    // This keeps the hierarchy one level deep. removeObsoleteVolatileObjects
                    // relies on that when it removes only direct children.
                    throw new VolatileObjectServiceException(Lang.get("services.volatile.has.parent"));
                }
            }
        }
        return parentVolatileObject;
    }

    /**
     * Removes volatile object
     *
     * @param request
     */
    public void reportRemoval(ReportObjectRemovedRequest request) throws VolatileObjectServiceException {
        try {
            // job may be null
            Job job = gr.reattach(request.getJob());

            String name = Lang.get("services.volatile.name", request.getObjectType(), request.getObjectIdentifier());
            String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()), String.valueOf(request.getParentIdentifier()));

            // searching VOs per exact search data
            List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
                    "objectId", request.getObjectIdentifier(), "hvType", request.getHvType(),
                    "jobId", job == null ? null : job.getId(), "objectType", request.getIntegrationObjectType(),
                    "objectTypeId", request.getObjectType().getTypeName(),
                    "parentTypeId", request.getParentType() == null ? null : request.getParentType().getTypeName(),
                    "parentId", request.getParentIdentifier());

            // unknown objects are neither alerted nor fail the action, but
            // if found - we clean up then
            if (!list.isEmpty()) {
                gr.removeInNew(list);
                alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.unaccounted", name, parentName);
            }
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }


    public void markObsolete(final MarkObsoleteRequest request) throws VolatileObjectServiceException {
        try {
            // wrapping this action in a transaction
            gr.writeInNew(() -> {
                for (ReportObjectCreatedRequest initialRequest : request.getObjects()) {

                    // job may be null
                    Job job = gr.reattach(initialRequest.getJob());

                    // searching VOs per exact search data
                    List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
                            "objectId", initialRequest.getObjectIdentifier(), "hvType", initialRequest.getHvType(), "jobId",
                            job == null ? null : job.getId(), "objectType", initialRequest.getIntegrationObjectType(), "objectTypeId",
                            initialRequest.getObjectType().getTypeName(),
                            "parentTypeId", initialRequest.getParentType() == null ? null : initialRequest.getParentType().getTypeName(),
                            "parentId", initialRequest.getParentIdentifier(),
                            "state", VolatileObject.STATE.CREATED // no need in affecting already obsolete objects
                    );

                    // unknown objects are neither alerted nor fail the action, but
                    // if found - we mark objects as obsolete then
                    if (!list.isEmpty()) {
                        for (VolatileObject vo : list) {
                            vo.setState(VolatileObject.STATE.OBSOLETE);
                            gr.save(vo);
                            alerter.l7info(Options.prefixedBy(job), "services.volatile.marked.as.obsolete", vo.getName());
                        }
                    }
                }
            });
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    public List<VolatileObjectShortInfo> getParentVolatileObjectInfo(GetVolatileObjectsRequest request) throws VolatileObjectServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    Identifiable parent = gr.reattach(request.getParent());
                    TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);
                    List<VolatileObject> list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(),
                            parentInfo.getType(), request.getParentIdentifier());
                    // Returns before the integration lookup, so an hv type without an integration
                    // fails only when matching VOs exist.
                    if (list.isEmpty()) {
                        return (T) Collections.emptyList();
                    }
                    VolatileObjectServiceIntegration integration =
                            integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class).get(parentInfo.getHvType());
                    if (integration == null) {
                        // it's better to fail on no VO strategy found
                        // rather than to accept and do nothing
                        throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
                    }
                    List<VolatileObjectShortInfo> results = new ArrayList<>();
                    for (VolatileObject vo : list) {
                        // The integration decides the parentage. The attribute query alone may
                        // match VOs of other parents of the same type.
                        if (!integration.isParentOf(parent, vo)) {
                            continue;
                        }
                        VolatileObjectShortInfo volatileObjectShortInfo = new VolatileObjectShortInfo()
                                .setObjectId(vo.getObjectId())
                                .setAdded(vo.getAdded())
                                .setFirstFailure(vo.getFirstFailure());
                        results.add(volatileObjectShortInfo);
                    }
                    return (T) results;
                }
            });
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    public void removeVolatileObjects(RemoveRequest request) throws VolatileObjectServiceException {
        try {
            List<VolatileObject> finalList = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    Identifiable parent = gr.reattach(request.getParent());
                    TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);

                    List<VolatileObject> list;

                    // The request's parent type is used only when the resolved parent has no type.
                    HasTypeId parentType = parentInfo.getType() != null ? parentInfo.getType() : request.getParentType();

                    // Both queries accept a null parent type and then match VOs recorded without
                    // one.
                    if (request.getObjectIdentifiers() != null && !request.getObjectIdentifiers().isEmpty()) {
                        list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), request.getObjectIdentifiers(),
                                parentType, request.getParentIdentifier());
                    } else {
                        list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), parentType, request.getParentIdentifier());
                    }

                    // the optional filter closure, defined by the caller, may narrow down the list of VOs to remove
                    if (!list.isEmpty() && request.getFilterClosure() != null) {
                        // The closure receives the list itself and narrows it in place. The
                        // emptiness check below sees its changes.
                        request.getFilterClosure().execute(list);
                    }

                    if (list.isEmpty()) {
                        return (T) Collections.emptyList();
                    }
                    VolatileObjectServiceIntegration integration =
                            integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class).get(parentInfo.getHvType());
                    if (integration == null) {
                        // it's better to fail on no VO strategy found
                        // rather than to accept and do nothing
                        throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
                    }
                    // With no resolved parent, every queried VO is kept.
                    return (T) list.stream().filter(vo -> parent == null || integration.isParentOf(parent, vo)).collect(Collectors.toList());
                }
            });

            // Runs after the read closure returns, outside it. Each VO is still subject to
            // canRemove under the EMPTY configuration.
            removeObsoleteVolatileObjects(finalList, VolatileObjectProcessingConfiguration.EMPTY);
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    public List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, HasTypeId objectType, @N HasTypeId parentType) {
        // The object type must not be null, while the parent type may be.
        return gr.getMultipleByAttribute(VolatileObject.class, null, "hvType", hvType, "objectTypeId", objectType.getTypeName(),
                "parentTypeId", parentType == null ? null : parentType.getTypeName());
    }

    private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
            @N HasTypeId parentType, @N String parentIdentifier) {
        return gr.getMultipleByAttribute(VolatileObject.class, null, "hvType", hvType,
                "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
                "parentTypeId", parentType == null ? null : parentType.getTypeName(),
                "parentId", parentIdentifier);
    }

    private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
            List<String> objectIdentifiers, HasTypeId parentType, String parentIdentifier) {
        return gr.getMultipleByAttribute(VolatileObject.class, null, "hvType", hvType,
                "objectId", objectIdentifiers,
                "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
                "parentTypeId", parentType == null ? null : parentType.getTypeName(),
                "parentId", parentIdentifier);
    }

    // TASK LOGIC
    // ---------------------------------------------------------------------------------------------------------------------------------------------

    private void markAllObsolete() {
        try{
        // Any failure here is only alerted, so it never stops tenantEnable or the scheduling that
        // follows.
        gr.writeInNew(() -> {
            List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null, "state", VolatileObject.STATE.CREATED);
            for (VolatileObject vo : list) {
                vo.setState(VolatileObject.STATE.OBSOLETE);
                gr.save(vo);
                alerter.l7info("services.volatile.marked.as.obsolete", vo.getName());
            }
        });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void processVolatileObjects() {
        // The settings are read once per run and shared by all tenants.
        final VolatileObjectProcessingConfiguration configuration = loadConfiguration();
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

        for (String tid : tenants.keySet()) {
            // processing goes per tenant
            new RunAsClosureNoReturn() {

                @Override
                public void execute() throws Exception {
                    // The tenant may have been disabled after the tenant map was read.
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        return;
                    }

                    // remove all VOs found obsolete
                    List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null, "state", VolatileObject.STATE.OBSOLETE);
                    if (!list.isEmpty()) {
                        removeObsoleteVolatileObjects(list, configuration);
                    }

                    // removing same tenant VOs that are tied with the job that is no longer available.
                    // note that this is tenant based
                    List<Long> jobIds = gr.getUniqueValues(VolatileObject.class, "jobId");
                    for (Long jobId : jobIds) {
                        // ID can be null also
                        if (jobId == null) {
                            continue;
                        }
                        // job is not there - removing volatiles by JOB
                        else if (!gr.exists(Job.class, jobId)) {
                            // getting all objects registered by the removed job (and for this tenant)
                            list = gr.getMultipleByAttribute(VolatileObject.class, null, "jobId", jobId);
                            removeObsoleteVolatileObjects(list, configuration);
                        }
                    }

                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Callers must run this inside the tenant whose VOs are in the list, because the tenant id for
     * the removal lock is read from the current context. The list is sorted in place, so the
     * caller's list order changes.
     */
    private void removeObsoleteVolatileObjects(List<VolatileObject> list, VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
        String tid = MultitenancyInfoService.getTenantIdentifier();

        // Holds only VOs whose removal succeeded in this call. A VO that appears both in the list
        // and as a child of an earlier VO is then not removed twice.
        Set<Long> processedThisRun = new HashSet<>();

        // remove VOs in reverse order: recently added disks (e.g. 4) for example go first and only then 1,2, 3 and only then VM.
        // THOUGH children may be linked by the ParentID attribute - in case if TASK is removed and all its children VOs
        // are not there - only by sorting them we will know which removals should be performed first
        list.sort((o1, o2) -> (int) (o2.getId() - o1.getId()));

        for (VolatileObject vo : list) {
            // if child objects are removed prior to parents then we can just skip them
            if (processedThisRun.contains(vo.getId())) {
                continue;
            }
            // remove child VOs FIRST if removal of any of them fails and fail the flow - skip the parent VO altogether.
            if (canRemove(vo, configuration)) {

                // getting and removing children
                List<VolatileObject> childItems = gr.getMultipleByAttribute(VolatileObject.class, null, "parentVolatileObjectId", vo.getId());
                if (!childItems.isEmpty()) {
                    alerter.l7info("services.volatile.vo.children", vo.getName(), childItems.size());
                    try {
                        // Children are removed as soon as their parent passes canRemove, without
                        // their own backoff check. resolveLinkedVo rejects a parent that has its
                        // own parent, so one level of children is enough here.
                        for (VolatileObject voChild : childItems) {
                            // skip children already processed in this run
                            if (processedThisRun.contains(voChild.getId())) {
                                continue;
                            }
                            // Children always fail when locked, so a busy child aborts the loop.
                            // Without stop-on-first-failure, the parent is then skipped until the
                            // next run.
                            removeVolatileObject(tid, voChild, true, configuration);
                            processedThisRun.add(voChild.getId());
                        }
                    } catch (Exception e) {
                        if (configuration.isStopOnFirstFailure()) {
                            throw new VolatileObjectServiceException(e);
                        } else {
                            // failure is alerted and processing goes on with the next VO
                            alerter.error(e);
                            continue;
                        }
                    }
                }

                // OK, removing parent VO now
                try {
                    // A busy parent throws only with stop-on-first-failure. Otherwise it is
                    // silently left for a later run.
                    removeVolatileObject(tid, vo, configuration.isStopOnFirstFailure(), configuration);
                    processedThisRun.add(vo.getId());
                } catch (Exception e) {
                    if (configuration.isStopOnFirstFailure()) {
                        throw new VolatileObjectServiceException(e);
                    } else{
                        // same
                        alerter.error(e);
                    }
                }
            }
        }
    }

    static boolean canRemove(VolatileObject vo, VolatileObjectProcessingConfiguration configuration) {
        switch (configuration.getProcessingType()) {
            case DEFAULT:
                // Either check is enough. The TTL makes a VO removable after 10 days of failures,
                // whatever the backoff says.
                return isTtlExpired(vo) || isRetryBackoffElapsed(vo, 60, 2, DEFAULT_MAX_BACKOFF_MINUTES);

            case ALTERNATIVE: {
                Integer failureCount = vo.getFailureCount();
                // once max retry count is exceeded the VO is removable regardless of the backoff
                return (failureCount != null && failureCount > configuration.getRetryCount())
                        || isRetryBackoffElapsed(vo, configuration.getRetryInterval(), configuration.getRetryIntervalFactor(), ALTERNATIVE_MAX_BACKOFF_MINUTES);
            }

            default:
                throw new FeatureNotSupportedException("unsupported VO processing type: " + configuration.getProcessingType());
        }
    }

    // 10 days after the first failure
    static boolean isTtlExpired(VolatileObject vo) {
        // 10 * 24 = 240 hours after the first failure. A VO that has never failed has no TTL.
        return vo.getFirstFailure() != null && vo.getFirstFailure().plusHours(10 * 24).isBeforeNow();
    }

    static boolean isValidAlternativeRetryTuple(int retryCount, int retryInterval, int retryIntervalFactor) {
        // A retry count of 0 is valid. Interval and factor must each be at least 1.
        return retryCount >= 0 && retryInterval >= 1 && retryIntervalFactor >= 1;
    }

    /**
     * The delay is measured from the first failure, not from the latest attempt. The waits
     * therefore grow as total elapsed time, and a null or zero count means the VO has not failed
     * yet.
     */
    static boolean isRetryBackoffElapsed(VolatileObject vo, int interval, int factor, int maxDelayMinutes) {
        Integer failureCount = vo.getFailureCount();
        if (failureCount == null || failureCount == 0 || vo.getFirstFailure() == null) {
            return true; // no prior attempts / failure timestamp -> try immediately
        }
        // waits for (failureCount - 1) retry steps since firstFailure
        int delayMinutes = backoffDelayMinutes(interval, factor, failureCount - 1, maxDelayMinutes);
        return vo.getFirstFailure().plusMinutes(delayMinutes).isBeforeNow();
    }

    // interval * factor^retryIndex, capped at maxDelayMinutes (and never overflowing int)
    private static int backoffDelayMinutes(int interval, int factor, int retries, int maxDelayMinutes) {
        // An interval below 1 is treated as 1. Multiplying in a long and returning as soon as the
        // cap is reached keeps the result within int, even under the Integer.MAX_VALUE cap.
        long delay = Math.max(interval, 1);
        if (delay >= maxDelayMinutes) {
            return maxDelayMinutes;
        }
        // A factor of 0 or 1 gives a constant delay equal to the interval.
        if (factor <= 1) {
            return (int) delay;
        }
        // With interval 60 and factor 2, the default cap of 14400 minutes is reached at 60*2^8 =
        // 15360. From failureCount 9 on, the delay is 10 days, the same as the TTL.
        for (int i = 0; i < retries; i++) {
            delay *= factor;
            if (delay >= maxDelayMinutes) {
                return maxDelayMinutes;
            }
        }
        return (int) delay;
    }

    /**
     * The contains check and the add happen under one lock, so only one thread on this node can
     * pass for the same key. The finally block releases the key whatever the outcome.
     */
    private void removeVolatileObject(String tid, VolatileObject vo, boolean failOnLock, VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
        // prevents concurrent removal attempts of the same VO within this node
        String uuid = tid + vo.getId();
        synchronized (currentlyRemoved) {
            if (currentlyRemoved.contains(uuid)) {
                if (failOnLock) {
                    throw new VolatileObjectServiceException(Lang.get("services.volatile.busy", vo.getName()));
                }
                return;
            }
            currentlyRemoved.add(uuid);
        }
        try {
            VolatileObjectServiceIntegration integration =
                    integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class).get(vo.getHvType());
            if (integration == null) {
                // having no implementation breaks the removal of this VO
                alerter.l7warn("services.volatile.no.strategy", vo.getHvType(), vo.getName());
                throw new VolatileObjectServiceException(Lang.get("services.volatile.no.strategy2", vo.getHvType()));
            }

            Job job = null;
            try {
                if (ValidationUtils.isValidId(vo.getJobId())) {
                    job = gr.get(Job.class, vo.getJobId());
                }
                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.remove", String.valueOf(vo));
                RemoveIntegrationVolatileObjectRequest request = new RemoveIntegrationVolatileObjectRequest().setVolatileObject(vo).setJob(job);
                integration.remove(request);
                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.removed", vo.getName());
            } catch (VolatileObjectServiceException e) {

                // marking failure info and storing
                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.cannot.remove", vo.getName());

                int failureCount = vo.getFailureCount() + 1;
                // The first failure only records its timestamp and count. It never drops the
                // record, even when the limits below would already be met, for example a retry
                // count of 0.
                if (vo.getFirstFailure() == null) {
                    vo.setFirstFailure(DatetimeUtils.getCurrentDatetime())
                            .setFailureCount(failureCount);
                    gr.save(vo);
                    throw e;
                }

                // we do not save failure info if limit has been reached, only remove the Volatile Object and alert.
                // otherwise the failure info is stored and the exception is thrown
                if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.DEFAULT && vo.getFirstFailure().plusHours(240).isBeforeNow()) {
                    alerter.error(e);
                    alerter.l7warn("services.volatile.ttl.reached", vo.getName(), 240);
                } else if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE && failureCount > configuration.getRetryCount()){
                    alerter.error(e);
                    alerter.l7warn("services.volatile.max.retry.count.reached", vo.getName(), failureCount);
                } else {
                    // storing info and throwing the exception
                    vo.setFailureCount(failureCount);
                    gr.save(vo);
                    throw e;
                }
            }
            // removed or limit reached: dropping the VO record
            gr.removeAndFlush(vo);
        } catch (Exception e) {
            throw new VolatileObjectServiceException(e);
        } finally {
            synchronized (currentlyRemoved) {
                currentlyRemoved.remove(uuid);
            }
        }

    }

    private VolatileObjectProcessingConfiguration loadConfiguration(){
        // this settings are GLOBAL. VO of each type will be processed with this means.
        String processingTypeString = settingsService.getStringValue("system.volatile.object.processing.type", CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name());
        // valueOf needs the exact constant name. Any other stored value throws here, before the
        // fallback below can apply, and the run then ends before any tenant is processed.
        CommonConstants.VO_PROCESSING_TYPE processingType = CommonConstants.VO_PROCESSING_TYPE.valueOf(processingTypeString);
        // The periodic task never stops on the first failure. A failing VO is alerted and the run
        // continues with the next one.
        VolatileObjectProcessingConfiguration configuration = new VolatileObjectProcessingConfiguration(processingType, false);

        // processing is alternative - processing settings are loaded
        if (processingType == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE) {
            // loading settings: if failed (error) - settings are taken over with default parameters
            try{
                List<String> values = settingsService.getValues("system.volatile.object.retry.count",
                        "system.volatile.object.retry.interval",
                        "system.volatile.object.exponential.retry.interval.factor");
                int retryCount = Integer.parseInt(values.get(0));
                int retryInterval = Integer.parseInt(values.get(1));
                int retryIntervalFactor = Integer.parseInt(values.get(2));
                // invalid settings are thrown as error so that the defaults below are used
                if (!isValidAlternativeRetryTuple(retryCount, retryInterval, retryIntervalFactor)) {
                    throw new IllegalArgumentException("invalid volatile-object retry settings: count=" + retryCount
                            + ", interval=" + retryInterval + ", factor=" + retryIntervalFactor);
                }
                configuration
                        .setRetryCount(retryCount)
                        .setRetryInterval(retryInterval)
                        .setRetryIntervalFactor(retryIntervalFactor);


            } catch (Throwable t) {
                // default settings are used in case if loading failed; the failure is alerted
                alerter.error(t);
                // Used both when the settings cannot be read or parsed and when they fail
                // validation.
                configuration.setRetryCount(7).
                        setRetryInterval(60).setRetryIntervalFactor(2);
            }
        }

        return configuration;
    }

    /**
     * Removes volatile objects created by the given job that are explicitly marked as OBSOLETE.
     * <p>
     * The VOs are filtered using {@code FilterCriterion} ("jobId" / "state" / "hvType"); the caller decides
     * which job to target and which hypervisor types to include via {@code hvTypes}.
     *
     * @param configuration specifies retry settings and whether failure should stop VO processing further
     */
    public void removeObsoleteVolatileObjectsByJob(Job job, List<CommonConstants.HvType> hvTypes, VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
        try {
            // The job must not be null. Only OBSOLETE VOs of the listed hv types are touched.
            FilterCriterion jobIdCriteria = FilterCriterion.create("jobId", FilterCriterion.TYPE.EQ, job.getId());
            FilterCriterion stateCriteria = FilterCriterion.create("state", FilterCriterion.TYPE.EQ, VolatileObject.STATE.OBSOLETE);
            FilterCriterion hvTypeCriteria = FilterCriterion.create("hvType", FilterCriterion.TYPE.IN, hvTypes);

            FilterCriterion criteria = new FilterCriterion()
                    .setType(FilterCriterion.TYPE.AND)
                    .setCriteria(jobIdCriteria, stateCriteria, hvTypeCriteria);

            Filter filter = Filter.create(criteria);
            ListResult result = gr.getListNoTotalCount(VolatileObject.class, filter);

            List<VolatileObject> obsoleteObjects = result.getList();
            if (!obsoleteObjects.isEmpty()) {
                removeObsoleteVolatileObjects(obsoleteObjects, configuration);
            }
        }

        catch(Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }
}
