package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.ReleaseBackupVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.UncommittedSavepointVolatileObjectCustomInfo;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.ReleaseBackupVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.UncommittedSavepointVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The implementation of JobVolatileObjectListener that reports the creation of volatile objects to volatile object manager and caches all active objects.
 */
public abstract class AbstractJobVolatileObjectListener implements JobVolatileObjectListener {

    /**
     * the volatile object manager used to communicate with
     */
    private final VolatileObjectService volatileObjectService;

    /**
     * the run-as service used to perform volatile object manager calls
     */
    private final RunAsService runAsService;

    /**
     * the user account used to perform volatile object manager calls
     */
    private final AccountInfo accountInfo;

    /**
     * the job this listener is associated with
     */
    private final Job job;

    /**
     * the activity of the job
     */
    private final ACTIVITY activity;

    /**
     * cache for active objects. The key is the uuid constructed by combining parentType, parentId, objectType, objectId
     */
    private final Map<String, ReportObjectCreatedRequest> activeObjects = Collections.synchronizedMap(
        new HashMap<String, ReportObjectCreatedRequest>());

    /**
     * Constructor method, initialize parameters.
     */
    public AbstractJobVolatileObjectListener(
        VolatileObjectService volatileObjectService,
        RunAsService runAsService,
        AccountInfo accountInfo,
        Job job,
        ACTIVITY activity) {

        this.volatileObjectService = volatileObjectService;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        this.job = job;
        this.activity = activity;
    }

    /**
     * Implementation of Volatile object manager 'reportCreation' call that reports the creation of a volatile object and caches it as active.
     */
    @SuppressWarnings("squid:S00112")
    @Override
    public void reportCreation(final ReportCreationRequest params) {

        // Identifier, object type and role hint are required. If any is missing, the call fails at
        // once, before anything is sent or cached.
        if (StringUtils.isEmpty(params.getIdentifier()) || params.getObjectType() == null || params.getRoleHint() == null) {

            throw new IllegalArgumentException("incorrect object attribute value");
        }

        // The manager call and the cache update both run as the listener's account inside this
        // runnable.
        this.runAsService.runAsNoException(new Runnable() {

            @Override
            public void run() {

                // Pending transporter request, uncommitted savepoint and unrelease savepoint types
                // are handled here, not by the subclass. They get HvType.NONE and their own type
                // name as integration type.
                HvType hvType = getHvType(params.getObjectType());
                String integrationObjectType = getIntegrationObjectType(params.getObjectType());

                // For those three types the custom info must be of the matching custom info class,
                // or the cast inside fails.
                VolatileObjectInfo info = getObjectInfoWrapper(params);

                // Parent, object and linked types are all converted with the same hvType.
                ReportObjectCreatedRequest request =
                    new ReportObjectCreatedRequest().setJob(AbstractJobVolatileObjectListener.this.job)
                        .setIntegrationObjectType(integrationObjectType)
                        .setHvType(hvType).setObjectInfo(info)
                        .setParentType(PluginDtoHelperService.fromPluginType(hvType, params.getParentType()))
                        .setParentIdentifier(params.getParentIdentifier())
                        .setObjectType(PluginDtoHelperService.fromPluginType(hvType, params.getObjectType()))
                        .setObjectIdentifier(params.getIdentifier())
                        .setLinkedParentIdentifier(params.getLinkedParentIdentifier())
                        .setLinkedParentType(PluginDtoHelperService.fromPluginType(hvType, params.getLinkedParentType()))
                        .setLinkedObjectIdentifier(params.getLinkedIdentifier())
                        .setLinkedObjectType(PluginDtoHelperService.fromPluginType(hvType, params.getLinkedObjectType()));
                // The object is cached only after create returns, so if create throws, nothing is
                // cached.
                AbstractJobVolatileObjectListener.this.volatileObjectService.create(request);

                // Cache the object
                synchronized (AbstractJobVolatileObjectListener.this.activeObjects) {
                    // The key joins parent type, parent id, object type and object id with no
                    // separator, e.g. "P" + "1" + "O" + "2" gives "P1O2". A second report with the
                    // same key replaces the cached request.
                    AbstractJobVolatileObjectListener.this.activeObjects.put(constructUuid(request), request);
                }
            }
        }, this.accountInfo);
    }

    /**
     * These three checks pick out the types this listener describes itself. A null type matches
     * none of them and goes to the subclass.
     */
    private boolean isUncommittedSavepoint(final PluginType objectType) {
        return PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT.equals(objectType);
    }

    private boolean isPendingTransporterRequest(final PluginType objectType) {
        return PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST.equals(objectType);
    }

    private boolean isBackupRelease(final PluginType objectType) {
        return PluginConstants.TYPE.UNRELEASE_SAVEPOINT.equals(objectType);
    }

    /**
     * Extracts from the specified request object information and creates outer VolatileObject wrapper.
     *
     * @param requestParams the specified request parameters
     * @return the outer VolatileObject wrapper.
     */
    @SuppressWarnings({"squid:S1301", "squid:CallToDeprecatedMethod",})
    private VolatileObjectInfo getObjectInfoWrapper(ReportCreationRequest requestParams) {
        // Each branch casts the custom info to the class that belongs to its type. A null custom
        // info fails on the first getter.
        if (isPendingTransporterRequest(requestParams.getObjectType())) {
            TransporterVolatileObjectCustomInfo customInfo = (TransporterVolatileObjectCustomInfo)requestParams.getCustomInfo();
            return new PendingTransporterRequestVolatileObjectInfo().setTransporterHostInfo(customInfo.getTransporterHostInfo())
                .setRequest(customInfo.getRequest());
        }

        if (isUncommittedSavepoint(requestParams.getObjectType())) {
            UncommittedSavepointVolatileObjectCustomInfo customInfo = (UncommittedSavepointVolatileObjectCustomInfo)requestParams.getCustomInfo();
            // For savepoint types the identifier becomes the savepoint uuid and the parent
            // identifier becomes the backup uuid.
            return new UncommittedSavepointVolatileObjectInfo().setSavepointUuid(requestParams.getIdentifier())
                .setBackupUuid(requestParams.getParentIdentifier()).setStorageId(customInfo.getStorageId())
                .setStorageUuid(customInfo.getStorageUuid()).setBackupObjectSourceType(customInfo.getBackupObjectSourceType());
        }

        if (isBackupRelease(requestParams.getObjectType())) {
            ReleaseBackupVolatileObjectCustomInfo customInfo = (ReleaseBackupVolatileObjectCustomInfo)requestParams.getCustomInfo();
            // Same mapping as the uncommitted savepoint, without the backup object source type.
            return new ReleaseBackupVolatileObjectInfo().setSavepointUuid(requestParams.getIdentifier())
                .setBackupUuid(requestParams.getParentIdentifier()).setStorageId(customInfo.getStorageId())
                .setStorageUuid(customInfo.getStorageUuid());
        }

        // Every other type is described by the subclass.
        return getObjectInfo(requestParams);
    }

    /**
     * Constructs the object info related to the reported volatile object.
     *
     * @param reportCreationParams the report creation request parameters.
     * @return the constructed object info
     */
    protected abstract VolatileObjectInfo getObjectInfo(ReportCreationRequest reportCreationParams);

    /**
     * Returns application plugin type.
     *
     * @return application plugin type.
     */
    protected abstract HvType getHvType();

    /**
     * Returns application integration model type.
     *
     * @return the app integration model type.
     */
    protected abstract String getIntegrationObjectType();

    /**
     * Returns the application hv type for the given object type.
     *
     * @param objectType the specified object type.
     * @return the application plugin type.
     */
    private HvType getHvType(PluginType objectType) {
        // Must list the same types as getIntegrationObjectType and getObjectInfoWrapper, so that
        // each object is typed and described the same way.
        if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
            return HvType.NONE;
        }

        return getHvType();
    }

    /**
     * Returns the corresponding application integration model object type.
     *
     * @param objectType the specified object type
     * @return the corresponding application integration model object type.
     */
    private String getIntegrationObjectType(PluginType objectType) {
        if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
            // The type's own string form serves as integration type.
            return objectType.toString();
        }

        return getIntegrationObjectType();
    }

    /**
     * Implementation of Volatile object manager 'reportRemoval' call that removes information related to a reported volatile object.
     */
    @SuppressWarnings("squid:S4643")
    @Override
    public void reportRemoval(final ReportRemovalRequest request) {

        // Unlike creation, removal does not require a role hint.
        if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {

            throw new IllegalArgumentException("incorrect object attribute value");
        }

        this.runAsService.runAsNoException(new Runnable() {

            @Override
            public void run() {

                HvType hvType = getHvType(request.getObjectType());
                String integrationObjectType = getIntegrationObjectType(request.getObjectType());

                ReportObjectRemovedRequest removeRequest =
                    new ReportObjectRemovedRequest().setHvType(hvType).setJob(AbstractJobVolatileObjectListener.this.job)
                        .setIntegrationObjectType(integrationObjectType)
                        .setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType()))
                        .setParentIdentifier(request.getParentIdentifier())
                        .setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType()))
                        .setObjectIdentifier(request.getIdentifier());
                // Removal is reported to the manager before the object leaves the cache. If the
                // report throws, the entry stays cached.
                AbstractJobVolatileObjectListener.this.volatileObjectService.reportRemoval(removeRequest);

                // Uncache the object
                synchronized (AbstractJobVolatileObjectListener.this.activeObjects) {
                    // The key must be built exactly as at creation, so both constructUuid methods
                    // have to stay in step. An unknown key is ignored.
                    if (AbstractJobVolatileObjectListener.this.activeObjects.remove(constructUuid(removeRequest)) == null) {
                    }
                }
            }
        }, this.accountInfo);
    }

    /**
     * Implementation of ReportObsolete call that marks a reported volatile objects as obsolete to be purged.
     */
    @SuppressWarnings("squid:S4643")
    public void reportObsolete(final ReportObsoleteRequest request) {

        if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {

            throw new IllegalArgumentException("incorrect object attribute value");
        }

        this.runAsService.runAsNoException(new Runnable() {

            @Override
            public void run() {

                HvType hvType = getHvType(request.getObjectType());
                String integrationObjectType = getIntegrationObjectType(request.getObjectType());

                // Only the identifying fields are set; object info and linked fields are left
                // unset.
                ReportObjectCreatedRequest createdRequest =
                    new ReportObjectCreatedRequest().setHvType(hvType).setJob(AbstractJobVolatileObjectListener.this.job)
                        .setIntegrationObjectType(integrationObjectType)
                        .setParentType(PluginDtoHelperService.fromPluginType(hvType, request.getParentType()))
                        .setParentIdentifier(request.getParentIdentifier())
                        .setObjectType(PluginDtoHelperService.fromPluginType(hvType, request.getObjectType()))
                        .setObjectIdentifier(request.getIdentifier());

                // markObsolete takes a list, which here always holds exactly this one object.
                List<ReportObjectCreatedRequest> createdRequests = new ArrayList<>();
                createdRequests.add(createdRequest);
                AbstractJobVolatileObjectListener.this.volatileObjectService.markObsolete(new MarkObsoleteRequest().setObjects(createdRequests));

                // Uncache the object
                synchronized (AbstractJobVolatileObjectListener.this.activeObjects) {
                    // Once marked obsolete, the object no longer shows up in getActiveObjects,
                    // even though no removal was reported.
                    if (AbstractJobVolatileObjectListener.this.activeObjects.remove(constructUuid(createdRequest)) == null) {
                    }
                }
            }
        }, this.accountInfo);
    }

    /**
     * Returns the collection of all volatile object that were reported as created by this job orchestrator but are not yet reported as removed.
     *
     * @return the collection of all volatile object that were reported as created by this job orchestrator but are not yet reported as removed.
     */
    public List<ReportObjectCreatedRequest> getActiveObjects() {

        // This lock is needed: copying values() iterates the synchronized map, and the map's
        // per-call locking does not cover iteration.
        synchronized (this.activeObjects) {
            // Callers get a snapshot, so later reports do not change the returned list.
            return new ArrayList<>(this.activeObjects.values());
        }
    }

    /**
     * Constructs the uuid of the object by combining its parentType, parentId, objectType and objectId.
     *
     * @param request the specified report creation request.
     * @return the constructed uuid.
     */
    private String constructUuid(ReportObjectCreatedRequest request) {
        // A null part is appended as the text "null".
        return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
    }

    /**
     * Constructs the uuid of the object by combining its parentType, parentId, objectType and objectId.
     *
     * @param request the specified report removal request.
     * @return the constructed uuid.
     */
    private String constructUuid(ReportObjectRemovedRequest request) {
        // Must match the other constructUuid part for part, or removals miss the cached entry.
        return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
    }

    /**
     * Returns the activity of the job
     *
     * @return the activity of the job.
     */
    public ACTIVITY getActivity() {
        return this.activity;
    }

}
