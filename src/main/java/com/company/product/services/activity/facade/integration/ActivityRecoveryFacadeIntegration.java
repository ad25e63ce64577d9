/*
 * Turns a stored recovery activity back into something the UI and the recovery services can use.
 * getCommonInfo loads the activity and its ActivityRecovery record and parses the JSON details
 * with the shared Gson instance, choosing the DTO by recovery type. From that it renders localized
 * content, source and target strings. createSessionAndGetDetailedInfo parses the same details,
 * opens a fresh recovery or agent session, waits until it reports ACTIVE and returns a
 * type-specific result DTO keyed by the new session uuid. restart passes that DTO to one of the
 * private runners that submit the recovery again, and session contexts, with credentials attached,
 * are shared through the ephemeral store under "ITEM_RECOVERY_SERVICE".
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.api.services.activity.dto.recovery.DiskMountRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.DownloadRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.ExchangeRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileExportRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileLevelRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.FileRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.ForwardRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.MsAdRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.NasRecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.Office365RecoveryRequestResultDto;
import com.company.product.api.services.activity.dto.recovery.SqlRecoveryRequestResultDto;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.recovery.dto.DiskMountRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.ExchangeRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileLevelRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.MsAdRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.NasRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.Office365RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDownloadDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryExportDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryForwardDto;
import com.company.product.services.activity.core.integration.recovery.dto.SqlRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionOpenOperation;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionOpenOperation;
import com.company.product.services.rts.office365.core.service.Office365Service;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.FileUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component implementing ActivityFacadeIntegration for recovery activities. Each of the
 * five public methods wraps its body in a catch of Throwable and rethrows it as
 * ActivityServiceException, so callers see one checked exception type whatever failed underneath,
 * with the original failure kept as the cause.
 */
@Component
public class ActivityRecoveryFacadeIntegration implements ActivityFacadeIntegration {

    /**
     * One Gson instance built from the project's serializer settings, shared by every call in this
     * class. Gson instances are thread-safe, so a single static field serves concurrent requests.
     * Every stored details string is parsed through it, so its configuration decides how the JSON
     * maps onto the recovery DTOs.
     */
    private final static Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Log sink chosen by the "AlerterFlr" qualifier; each l7info call here passes an i18n message
     * key followed by the object or string to include.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter<?> alerter;

    /**
     * Generic lookup used to load Activity, ActivityRecovery and BackupObject by id or attribute;
     * it is also handed to InventoryUtils when a virtual machine is resolved from a vid.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityRecoveryService activityRecoveryService;

    @Autowired
    private ItemRecoveryService itemRecoveryService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    /**
     * Per-session context store. Session builders read the context under "ITEM_RECOVERY_SERVICE"
     * plus the new session uuid after the session is active, and put CIFS credentials (and for SQL
     * the instance) into it; the runners read the same context back to reach the virtual mount
     * session.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    /**
     * Opens Office 365 recovery sessions for createSessionAndGetDetailedForOffice365 through
     * activateOffice365SessionOpenOperation.
     */
    @Autowired
    private Office365SessionOpenOperation office365SessionOpenOperation;

    @Autowired
    private Office365Service office365Service;

    /**
     * Opens NAS sessions, both for the NAS recovery type and when openNewSession sees the NAS
     * hypervisor type.
     */
    @Autowired
    private NasSessionOpenOperation nasSessionOpenOperation;

    /**
     * Opens file-level sessions, both for the file-level recovery type and for PHYSICAL
     * hypervisors whose backup object has the FILE_LEVEL source type.
     */
    @Autowired
    private FileLevelSessionOpenOperation fileLevelSessionOpenOperation;

    /**
     * Used only by diskMount, and only when a malware detection setting is present, to scan disks
     * before they are mounted.
     */
    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    protected JobService jobService;

    /**
     * Resolves a proxy transporter vid to its host when a file recovery agent session is routed
     * through a proxy.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Builds the summary of a recovery activity inside a read-only transaction. Without stored
     * details only the generic activity fields are filled. Otherwise the switch on the recovery
     * type parses the details into the matching DTO and derives three strings: content (what is
     * recovered), source (repository name of the backup object named by the session request) and
     * target (where the data goes). Any failure, including an unsupported type or a missing
     * record, leaves as ActivityServiceException.
     */
    @Transactional(readOnly = true)
    @Override
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            // Stays null for every type except SOURCE_OFFICE365, which copies it from the stored
            // DTO, so only Office 365 activities report a skipped item count.
            Integer skippedItemsCount = null;
            Activity activity = gr.get(Activity.class, activityId);
            // Found by the activity entity rather than its id. It is dereferenced below without a
            // null check, so if the lookup yields null the getDetails call throws
            // NullPointerException, which the outer catch wraps.
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "activity", activity);

            // Supplies the specific type and uuid placed on both the early result and the full
            // result.
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);
            // Activities without details get a DTO with no content, source or target; everything
            // after this point needs details to parse.
            if (activityRecovery.getDetails() == null) {
                return new ActivityDetailDto()
                        .setId(activity.getId())
                        .setName(activity.getName())
                        .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                        .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                        .setStatusDesc(activity.getStatusDesc())
                        .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                        .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                        .setCreated(activity.getCreated())
                        .setLastRunDateTime(activity.getLastRunDateTime())
                        .setSpecificType(asid.getSpecificType())
                        .setSkippedItemsCount(skippedItemsCount)
                        .setSpecificUuid(asid.getSpecificUuid());
            }
            // Declared before the switch so each case assigns them; since the default case throws,
            // definite assignment forces every other case to set content, source and target before
            // the final builder uses them.
            String content;
            String source;
            String target;
            RecoveryDownloadDto downloadDto;
            RecoveryForwardDto forwardDto;
            RecoveryExportDto exportDto;
            SqlRecoveryDto sqlRecoveryDto;
            SqlRecoveryRequestDto sqlRecoveryRequestDto;
            FileRecoveryDto fileRecoveryDto;
            FileRecoveryRequestDto fileRecoveryRequestDto;
            MsAdRecoveryDto msadRecoveryDto;
            MsAdRecoveryRequestDto msadRecoveryRequestDto;
            DiskMountRecoveryDto diskMountRecoveryDto;
            // Each case has the same shape: parse details into the type's DTO, derive content from
            // the selected paths or items, read the source repository through the backup object in
            // the session request, and render a target string.
            switch (activityRecovery.getType()) {
                case DOWNLOAD:
                    downloadDto = gson.fromJson(activityRecovery.getDetails(), RecoveryDownloadDto.class);
                    List<String> items = downloadDto.getDownloadRequest().getPaths();
                    // Only the first path feeds the label; List.getFirst throws
                    // NoSuchElementException on an empty list, which the outer catch turns into
                    // ActivityServiceException.
                    String label = items.getFirst();
                    // Colons and backslashes become underscores; the second pattern is the regex
                    // for one literal backslash. Example: C:\data\report.txt becomes
                    // C__data_report.txt before it is handed to getContent.
                    label = label.replaceAll(":", "_");
                    label = label.replaceAll("\\\\", "_");

                    // OBJECT RECOVERY
                    List<FileRecoverPathObjects> pathObjects = downloadDto.getDownloadRequest().getPathObjects();
                    // Without path objects, several paths give a count message whose key depends
                    // on the session's object-level flag, and one path gives getContent of the
                    // sanitized label. Example: three paths with the flag set give the object
                    // message with 3; with the flag clear, the files message with 3.
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1
                                ? downloadDto.getSessionRequest().getOlrSupport() ?
                                    Lang.get("activity.recovery.download.object.content", items.size()) :
                                    Lang.get("activity.recovery.download.files.content", items.size())
                                : getContent(label);
                    } else {
                        // With path objects and the object-level flag set, the count still comes
                        // from the paths list; with the flag clear, folders and files are counted
                        // from pathObjects instead, so those counts can differ from the number of
                        // paths.
                        if (items.size() > 1) {
                            if (downloadDto.getSessionRequest().getOlrSupport()) {
                                content = Lang.get("activity.recovery.download.object.content", items.size());
                            } else {
                                // count folders (type 3) and files separately
                                var pathObjectsMap = pathObjects.stream().collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                                // groupingBy builds a hash map keyed by type, so the phrases are
                                // joined in that map's iteration order, not in input order. Every
                                // key other than 3 yields its own files phrase, so two distinct
                                // non-folder types give two file phrases. Example: types [3, 3, 1]
                                // give the folders message with 2 and the file message with 1,
                                // joined by the localized delimiter.
                                content = pathObjectsMap.entrySet().stream().map(item -> {
                                    if (item.getKey() == 3) {
                                        return item.getValue().size() > 1
                                                ? Lang.get("activity.recovery.download.folders.content", item.getValue().size())
                                                : Lang.get("activity.recovery.download.folder.content", item.getValue().size());
                                    } else {
                                        return item.getValue().size() > 1
                                                ? Lang.get("activity.recovery.download.files.content", item.getValue().size())
                                                : Lang.get("activity.recovery.download.file.content", item.getValue().size());
                                    }
                                }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                            }
                        } else {
                            // A single path with path objects goes to getContent unsanitized,
                            // unlike the null-path-objects branch above, which passes the
                            // sanitized label.
                            content = getContent(items.getFirst());
                        }
                    }
                    // Source is the repository name of the backup object whose id is the session
                    // request's target id.
                    source = gr.get(BackupObject.class, downloadDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // Target for a download is the host name stored with the download details.
                    target = downloadDto.getHostname();
                    break;
                // Same steps as DOWNLOAD but with the forward message keys for every count.
                case FORWARD:
                    forwardDto = gson.fromJson(activityRecovery.getDetails(), RecoveryForwardDto.class);
                    items = forwardDto.getForwardRequest().getPaths();
                    label = items.getFirst();
                    label = label.replaceAll(":", "_");
                    label = label.replaceAll("\\\\", "_");

                    // OBJECT RECOVERY
                    pathObjects = forwardDto.getForwardRequest().getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = (items.size() > 1
                                ? forwardDto.getSessionRequest().getOlrSupport() ?
                                    Lang.get("activity.recovery.forward.object.content", items.size()) :
                                    Lang.get("activity.recovery.forward.files.content", items.size())
                                : getContent(label));
                    } else {
                        if (items.size() > 1) {
                            if (forwardDto.getSessionRequest().getOlrSupport()) {
                                content = Lang.get("activity.recovery.forward.object.content", items.size());
                            } else {
                                // count folders (type 3) and files separately
                                var pathObjectsMap = pathObjects.stream().collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                                content = pathObjectsMap.entrySet().stream().map(item -> {
                                    if (item.getKey() == 3) {
                                        return item.getValue().size() > 1
                                                ? Lang.get("activity.recovery.forward.folders.content", item.getValue().size())
                                                : Lang.get("activity.recovery.forward.folder.content", item.getValue().size());
                                    } else {
                                        return item.getValue().size() > 1
                                                ? Lang.get("activity.recovery.forward.files.content", item.getValue().size())
                                                : Lang.get("activity.recovery.forward.file.content", item.getValue().size());
                                    }
                                }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                            }
                        } else {
                            content = getContent(items.getFirst());
                        }
                    }
                    source = gr.get(BackupObject.class, forwardDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // Target for a forward is the recipient value stored in the forward request.
                    target = forwardDto.getForwardRequest().getTo();
                    break;
                // No sanitized label here: single paths go straight to getContent, and the
                // folder/file split for several path objects is delegated to getContentForExport,
                // which uses the export message keys.
                case EXPORT_TO_SHARE:
                    exportDto = gson.fromJson(activityRecovery.getDetails(), RecoveryExportDto.class);
                    items = exportDto.getExportRequest().getPaths();

                    // OBJECT RECOVERY
                    pathObjects = exportDto.getExportRequest().getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = (items.size() > 1
                                ? exportDto.getSessionRequest().getOlrSupport() ?
                                    Lang.get("activity.recovery.export.object.content", items.size()) :
                                    Lang.get("activity.recovery.export.files.content", items.size())
                                : getContent(items.getFirst()));
                    } else {
                        if (items.size() > 1) {
                            if (exportDto.getSessionRequest().getOlrSupport()) {
                                content = Lang.get("activity.recovery.export.object.content", items.size());
                            } else {
                                content = getContentForExport(pathObjects);
                            }
                        } else {
                            content = getContent(items.getFirst());
                        }
                    }
                    source = gr.get(BackupObject.class, exportDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // Target is one localized message built from two arguments, the export
                    // directory and the resulting file name.
                    target = Lang.get("activity.recovery.export.file.location", exportDto.getExportRequest().getPath(), exportDto.getExportRequest().getResultingFilename());
                    break;
                case SOURCE_SQL:
                    sqlRecoveryDto = gson.fromJson(activityRecovery.getDetails(), SqlRecoveryDto.class);
                    sqlRecoveryRequestDto = sqlRecoveryDto.getSqlRecoveryRequestDto();
                    items = sqlRecoveryRequestDto.getPaths();
                    // SQL content shows the CIFS object count for several paths, or the file name
                    // of the single path through FileUtils.getFilename, so getContent's root-node
                    // substitution does not apply here.
                    content = items.size() > 1 
                        ? Lang.get("activity.recovery.cifs.object.content", items.size())
                        : FileUtils.getFilename(items.getFirst());

                    source = gr.get(BackupObject.class, sqlRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();

                    // Computed once for the ORIGINAL and CUSTOM branches below; the EXPORT branch
                    // ignores it.
                    String targetName = getActivityTargetHostName(sqlRecoveryDto.getAgentSessionRequestDto());
                    // Nested switch expressions over enums must cover every constant, so every
                    // location, and for CUSTOM every recovery level, yields a target. ORIGINAL
                    // shows the agent host and the instance from the agent request; CUSTOM shows
                    // the custom instance, plus the target database at TABLE level; EXPORT shows
                    // only the export path.
                    target = switch (sqlRecoveryRequestDto.getLocation()) {
                        case ORIGINAL -> Lang.get("activity.recovery.sql.target.location", targetName, sqlRecoveryDto.getAgentSessionRequestDto().getInstance());
                        case CUSTOM -> switch (sqlRecoveryRequestDto.getRecoveryLevel()) {
                            case TABLE -> Lang.get("activity.recovery.sql.target.location.database", targetName, sqlRecoveryRequestDto.getCustomInstance(), sqlRecoveryRequestDto.getTargetDatabase());

                            case DATABASE -> Lang.get("activity.recovery.sql.target.location", targetName, sqlRecoveryRequestDto.getCustomInstance());
                        };
                        case EXPORT -> sqlRecoveryRequestDto.getExportPath();
                    };
                    break;
                // File recovery has no object-level flag: several paths with path objects always
                // give the folder/file tally, using the file.object message keys.
                case SOURCE_FILE:
                    fileRecoveryDto = gson.fromJson(activityRecovery.getDetails(), FileRecoveryDto.class);
                    fileRecoveryRequestDto = fileRecoveryDto.getFileRecoveryRequestDto();
                    items = fileRecoveryRequestDto.getPaths();
                    pathObjects = fileRecoveryRequestDto.getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1
                                ? Lang.get("activity.recovery.file.object.content", items.size())
                                : getContent(items.getFirst());
                    } else {
                        if (items.size() > 1) {
                            // count folders (type 3) and files separately
                            var pathObjectsMap = pathObjects.stream().collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
                            content = pathObjectsMap.entrySet().stream().map(item -> {
                                if (item.getKey() == 3) {
                                    return item.getValue().size() > 1
                                            ? Lang.get("activity.recovery.file.object.folders.content", item.getValue().size())
                                            : Lang.get("activity.recovery.file.object.folder.content", item.getValue().size());
                                } else {
                                    return item.getValue().size() > 1
                                            ? Lang.get("activity.recovery.file.object.files.content", item.getValue().size())
                                            : Lang.get("activity.recovery.file.object.file.content", item.getValue().size());
                                }
                            }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
                        } else {
                            content = getContent(items.getFirst());
                        }
                    }
                    source = gr.get(BackupObject.class, fileRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // Target wraps the host name from getActivityTargetHostName, which prefers the
                    // inventory VM name, then the IP address, then an empty string.
                    target = Lang.get("activity.recovery.file.target.location",
                            getActivityTargetHostName(fileRecoveryDto.getAgentSessionRequestDto()));
                    break;
                // Active Directory content is driven by the items list, not paths; several items
                // give a count, one item gives its file name through FileUtils.getFilename.
                case SOURCE_MSAD:
                    msadRecoveryDto = gson.fromJson(activityRecovery.getDetails(), MsAdRecoveryDto.class);
                    msadRecoveryRequestDto = msadRecoveryDto.getMsadRecoveryRequestDto();
                    items = msadRecoveryRequestDto.getItems();
                    content = items.size() > 1
                            ? Lang.get("activity.recovery.msad.object.content", items.size())
                            : FileUtils.getFilename(items.getFirst());
                    source = gr.get(BackupObject.class, msadRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // The VM is looked up by vid; when none is found the raw IP address from the
                    // agent request is shown, otherwise the VM as rendered by
                    // RenderingUtils.prettyEmpty.
                    VirtualMachine vm = InventoryUtils.get(gr, msadRecoveryDto.getAgentSessionRequestDto().getVid());
                    target = Lang.get("activity.recovery.msad.target.location",
                            vm == null
                            ? msadRecoveryDto.getAgentSessionRequestDto().getIpAddress() : RenderingUtils.prettyEmpty(vm));
                    break;
                case DISK_MOUNT:
                    diskMountRecoveryDto = gson.fromJson(activityRecovery.getDetails(), DiskMountRecoveryDto.class);
                    // A null disk array counts as zero, so the content message still renders, with
                    // 0 as its count.
                    int diskCount = diskMountRecoveryDto.getDiskMountRequestDto().getSelectedDisks() != null 
                            ? diskMountRecoveryDto.getDiskMountRequestDto().getSelectedDisks().length
                            : 0;
                    content = Lang.get("activity.recovery.disk.mount.object.content", diskCount);
                    source = gr.get(BackupObject.class, diskMountRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = Lang.get("activity.recovery.file.target.location",
                            getActivityTargetHostName(diskMountRecoveryDto.getAgentSessionRequestDto()));
                    break;
                case SOURCE_OFFICE365:
                    // Content comes from getOffice365Content, which handles missing and blank item
                    // names.
                    Office365RecoveryDto office365RecoveryDto = gson.fromJson(activityRecovery.getDetails(), Office365RecoveryDto.class);
                    Office365RecoveryRequest office365RecoveryRequest = office365RecoveryDto.getOffice365RecoveryRequest();
                    SessionRequestDto sessionRequestDto = office365RecoveryDto.getSessionRequest();

                    content = getOffice365Content(office365RecoveryRequest);
                    source = gr.get(BackupObject.class, sessionRequestDto.getTargetId()).getRepository().getName();
                    // ORIGINAL recovery type shows the fixed original-location message; any other
                    // type asks ActivityRecoveryService to derive the target from the request.
                    target = office365RecoveryRequest.getRecoveryType() == CommonRecoveryRequest.RecoveryType.ORIGINAL
                            ? Lang.get("activity.recovery.original.location")
                            : activityRecoveryService.getOffice365RecoveryActivityTarget(office365RecoveryRequest);

                    skippedItemsCount = office365RecoveryDto.getSkippedItemsCount();
                    break;
                case SOURCE_EXCHANGE:
                    ExchangeRecoveryDto exchangeRecoveryDto = gson.fromJson(activityRecovery.getDetails(), ExchangeRecoveryDto.class);
                    ExchangeRecoveryRequestDto exchangeRecoveryRequestDto = exchangeRecoveryDto.getExchangeRecoveryRequestDto();

                    List<String> selectedItemNames = exchangeRecoveryRequestDto.getSelectedItemNames();

                    // Exchange content uses the selected item names, not paths: several names give
                    // the count message, a single name is shown as is, and an empty list throws
                    // from getFirst.
                    content = selectedItemNames.size() > 1
                            ? Lang.get("activity.recovery.cifs.object.content", selectedItemNames.size())
                            : selectedItemNames.getFirst();

                    source = gr.get(BackupObject.class, exchangeRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    // Target name precedence: the mailbox name when a target mailbox is set, else
                    // the file name of the target database path, else the agent host name from
                    // getActivityTargetHostName.
                    if (Objects.nonNull(exchangeRecoveryRequestDto.getTargetMailbox())) {
                        targetName = exchangeRecoveryRequestDto.getMailboxName();
                    } else {
                        String targetDatabase = exchangeRecoveryRequestDto.getTargetDatabase();
                        if (Objects.nonNull(targetDatabase)) {
                            targetName = FileUtils.getFilename(targetDatabase);
                        } else {
                            targetName = getActivityTargetHostName(exchangeRecoveryDto.getAgentSessionRequestDto());
                        }
                    }

                    target = Lang.get("activity.recovery.exchange.target.location", targetName);
                    break;
                case SOURCE_NAS:
                    // NAS uses its selected paths with the export message keys for counts, and
                    // shows the share path as target.
                    NasRecoveryDto nasRecoveryDto = gson.fromJson(activityRecovery.getDetails(), NasRecoveryDto.class);
                    NasRecoveryRequest nasRecoveryRequest = nasRecoveryDto.getNasRecoveryRequest();
                    items = nasRecoveryRequest.getSelectedPaths();
                    // OBJECT RECOVERY
                    pathObjects = nasRecoveryRequest.getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1
                                ? Lang.get("activity.recovery.export.files.content", items.size())
                                : getContent(items.getFirst());
                    } else {
                        if (items.size() > 1) {
                            content = getContentForExport(pathObjects);
                        } else {
                            content = getContent(items.getFirst());
                        }
                    }
                    source = gr.get(BackupObject.class, nasRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = Lang.get("activity.recovery.nas.target.location", nasRecoveryDto.getNasRecoveryRequest().getPathToTheShare());
                    break;
                // Same as NAS except that a single path with path objects is sanitized like the
                // DOWNLOAD label and passed to FileUtils.getFilename directly, without
                // getContent's root-node substitution; the target combines share path and
                // resulting file name.
                case SOURCE_FILE_LEVEL:
                    FileLevelRecoveryDto fileLevelRecoveryDto = gson.fromJson(activityRecovery.getDetails(), FileLevelRecoveryDto.class);
                    FileLevelRecoveryRequest fileLevelRecoveryRequest = fileLevelRecoveryDto.getFileLevelRecoveryRequest();
                    items = fileLevelRecoveryRequest.getSelectedPaths();
                    // OBJECT RECOVERY
                    pathObjects = fileLevelRecoveryRequest.getPathObjects();
                    if (Objects.isNull(pathObjects)) {
                        content = items.size() > 1
                                ? Lang.get("activity.recovery.export.files.content", items.size())
                                : getContent(items.getFirst());
                    } else {
                        if (items.size() > 1) {
                            content = getContentForExport(pathObjects);
                        } else {
                            label = items.getFirst();
                            label = label.replaceAll(":", "_");
                            label = label.replaceAll("\\\\", "_");

                            content = FileUtils.getFilename(label);
                        }
                    }
                    source = gr.get(BackupObject.class, fileLevelRecoveryDto.getSessionRequest().getTargetId()).getRepository().getName();
                    target = Lang.get("activity.recovery.filelevel.target.location", fileLevelRecoveryDto.getFileLevelRecoveryRequest().getPathToTheShare(), fileLevelRecoveryDto.getFileLevelRecoveryRequest().getResultingFilename());
                    break;
                // Reached only for a type without its own case; the FeatureNotSupportedException
                // is wrapped by the outer catch like any other failure.
                default:
                    throw new FeatureNotSupportedException("activity recovery type not supported: " + activityRecovery.getType());
            }
            // Same generic fields as the early return, plus the derived content, source and
            // target.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(content)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(source)
                    .setTarget(target)
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(asid.getSpecificType())
                    .setSkippedItemsCount(skippedItemsCount)
                    .setSpecificUuid(asid.getSpecificUuid());

        } catch (Throwable t) {
            // Catching Throwable means errors as well as checked and runtime exceptions leave as
            // ActivityServiceException, with the original as cause.
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Export-key folder/file tally used by EXPORT_TO_SHARE and, for several paths, by NAS and
     * file-level recovery. Entries are grouped by type; type 3 counts as folders and every other
     * type as files, each group becoming one singular or plural phrase joined by the localized
     * delimiter in the map's iteration order. Example: one folder and four files give the folder
     * message with 1 and the files message with 4. An empty list yields an empty string.
     */
    private String getContentForExport(final List<FileRecoverPathObjects> pathObjects) {
        String content;
        // count folders (type 3) and files separately
        var pathObjectsMap = pathObjects.stream().collect(Collectors.groupingBy(FileRecoverPathObjects::getType));
        content = pathObjectsMap.entrySet().stream().map(item -> {
            if (item.getKey() == 3) {
                return item.getValue().size() > 1
                        ? Lang.get("activity.recovery.export.folders.content", item.getValue().size())
                        : Lang.get("activity.recovery.export.folder.content", item.getValue().size());
            } else {
                return item.getValue().size() > 1
                        ? Lang.get("activity.recovery.export.files.content", item.getValue().size())
                        : Lang.get("activity.recovery.export.file.content", item.getValue().size());
            }
        }).collect(Collectors.joining(" " + Lang.get("activity.recovery.file.object.delimiter.content") + " "));
        return content;
    }

    /**
     * Display text for Office 365 items. Names come from itemNames, or from items when itemNames
     * is null or empty; if both are null the size call throws. More than one name gives the count
     * message, exactly one gives that name, and zero names or a single blank name give the
     * empty-subject substitution. Example: itemNames empty and items holding one all-space entry
     * yield the substitution, since the entry trims to empty.
     */
    private String getOffice365Content(Office365RecoveryRequest office365RecoveryRequest) {
        List<String> itemNames = office365RecoveryRequest.getItemNames();
        if (Objects.isNull(itemNames) || itemNames.isEmpty()) {
            itemNames = office365RecoveryRequest.getItems();
        }

        // calculate string from subject names and return it
        String office365Content;
        final int itemNamesSize = itemNames.size();
        if (itemNamesSize > 1) {
            office365Content = Lang.get("activity.recovery.office365.object.content", itemNames.size());
        } else {
            // With no names at all the content starts as null, so the check below turns the
            // zero-item case into the substitution message.
            office365Content = itemNamesSize == 1 ? itemNames.getFirst() : null;
            if(Objects.isNull(office365Content) || office365Content.trim().isEmpty()) {
                office365Content = Lang.get("activity.recovery.office365.empty.subject.substitution");
            }
        }

        return office365Content;
    }

    /**
     * Display name of an agent target: the inventory VM name when vid is set and the VM is found
     * with a name, else the IP address, else an empty string. The result is never null, because a
     * missing VM or a null VM name falls through to the IP branch.
     */
    private String getActivityTargetHostName(AgentSessionRequestDto agentSessionRequestDto) {
        String activityTargetName = null;

        // Recovery to VM(Vid)
        String vid = agentSessionRequestDto.getVid();
        if (Objects.nonNull(vid)) {
            VirtualMachine vm = InventoryUtils.get(gr, vid);
            if (Objects.nonNull(vm)) {
                activityTargetName = vm.getName();
            }
        }

        // Recovery to IP Address
        if (Objects.isNull(activityTargetName)) {
            String ipAddress = agentSessionRequestDto.getIpAddress();
            // An empty string rather than null keeps the Lang.get target messages from receiving a
            // null argument when neither vid nor IP address is known.
            activityTargetName = Objects.nonNull(ipAddress) ? ipAddress : "";
        }

        return activityTargetName;
    }

    /**
     * Loads the recovery record for the activity and routes to the session builder for its type.
     * The switch expression over the recovery type must be exhaustive, so every type has a
     * builder; DOWNLOAD, FORWARD and EXPORT_TO_SHARE share the one built on openNewSession. The
     * cast to T is unchecked: the caller picks T, and a mismatch surfaces only where the caller
     * uses the result as T.
     */
    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivityRecovery activityRecovery = activityRecoveryService.getByActivityId(activityId);
            T dto = switch (activityRecovery.getType()) {
                case DOWNLOAD, FORWARD, EXPORT_TO_SHARE -> (T) createSessionAndGetDetailedForOlr(activityRecovery);
                case SOURCE_SQL -> (T) createSessionAndGetDetailedForSql(activityRecovery);
                case SOURCE_FILE -> (T) createSessionAndGetDetailedForFlr(activityRecovery);
                case SOURCE_MSAD -> (T) createSessionAndGetDetailedForMsAd(activityRecovery);
                case DISK_MOUNT -> (T) createSessionAndGetDetailedForDiskMount(activityRecovery);
                case SOURCE_OFFICE365 -> (T) createSessionAndGetDetailedForOffice365(activityRecovery);
                case SOURCE_EXCHANGE -> (T) createSessionAndGetDetailedForExchange(activityRecovery);
                case SOURCE_FILE_LEVEL -> (T) createSessionAndGetDetailedForFileLevel(activityRecovery);
                case SOURCE_NAS -> (T) createSessionAndGetDetailedForNas(activityRecovery);
            };
            return dto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Opens a new item recovery session from the stored session request and rebuilds the original
     * download, forward or export request around it. The details JSON is parsed twice, first as
     * the common RecoveryDto for the session request and then as the type's DTO for the request
     * fields. waitActiveState runs before the DTO is built, so path listing and the context lookup
     * happen only once the session reports ACTIVE.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForOlr(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {

            RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
            SessionRequestDto createRequest = dto.getSessionRequest();

            alerter.l7info("activity.recovery.log.session.create.new.with.info", dto);

            // Carries the current user's session id, converts the app type to the FLR enum and
            // links the new session to the stored recovery record through
            // setOriginalRecoveryActivityId.
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(createRequest.getHvType())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(createRequest.getTargetType())
                    .setId(createRequest.getTargetId())
                    .setSpId(createRequest.getSavePointId())
                    .setOlrSupport(createRequest.getOlrSupport())
                    .setAppScan(createRequest.getAppScan())
                    .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType()))
                    .setProxyTransporterVid(createRequest.getProxyTransporterVid())
                    .setOriginalRecoveryActivityId(activityRecovery.getId());

            // The backup object may be missing; sourceType is then null, which openNewSession
            // treats as not file-level and the result conversion receives as is.
            var bo = gr.get(BackupObject.class, openRequest.getId());
            var sourceType = bo == null ? null : bo.getSourceType();

            // The uuid returned here becomes the session uuid of the result DTO and the key of the
            // ephemeral context.
            String newSessionUuid = openNewSession(openRequest, createRequest.getHvType(), sourceType);

            waitActiveState(newSessionUuid);

            AbstractActivityDetailDto o;
            RecoveryDownloadDto recoveryDownload;
            DownloadRequestDto downloadRequest;
            RecoveryForwardDto recoveryForward;
            ForwardRequestDto forwardRequest;
            RecoveryExportDto recoveryExport;
            FlrSessionContext context;
            ExportRequestDto exportRequest;
            switch (activityRecovery.getType()) {
                case DOWNLOAD:
                    recoveryDownload = gson.fromJson(activityRecovery.getDetails(), RecoveryDownloadDto.class);
                    downloadRequest = recoveryDownload.getDownloadRequest();
                    // With the object-level flag set, stored paths are remapped into paths valid
                    // in the new session by listByAppAndGetNewPaths and pathObjects is left null;
                    // Boolean.TRUE == flag treats a null flag as false, keeping the stored paths
                    // and path objects.
                    o = new DownloadRequestResultDto()
                            .setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                            .setPaths(
                                    Boolean.TRUE == recoveryDownload.getSessionRequest().getOlrSupport() ?
                                        itemRecoveryService.listByAppAndGetNewPaths(
                                                newSessionUuid,
                                                recoveryDownload.getSessionRequest().getAppScan(),
                                                recoveryDownload.getSessionRequest().getAppType(),
                                                downloadRequest.getPaths()
                                        ) : downloadRequest.getPaths()
                            )
                            .setPack(downloadRequest.getPack())
                            .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, createRequest.getHvType()))
                            .setBackupObjectSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, sourceType))
                            .setEncoding(DtoHelperService.convertTo(ApiConstants.ACTIVITY_ENCODING.class, downloadRequest.getEncoding()))
                            .setOptions(downloadRequest.getOptions())
                            .setPathObjects(
                                    Boolean.TRUE == recoveryDownload.getSessionRequest().getOlrSupport() ?
                                    null :
                                    downloadRequest.getPathObjects()
                            );
                    break;
                case FORWARD:
                    recoveryForward = gson.fromJson(activityRecovery.getDetails(), RecoveryForwardDto.class);
                    forwardRequest = recoveryForward.getForwardRequest();
                    o = new ForwardRequestResultDto()
                            .setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                            .setTo(forwardRequest.getTo())
                            .setCc(forwardRequest.getCc())
                            .setSubject(forwardRequest.getSubject())
                            .setBody(forwardRequest.getBody())
                            .setNames(forwardRequest.getNames())
                            .setPaths(
                                    Boolean.TRUE == recoveryForward.getSessionRequest().getOlrSupport() ?
                                        itemRecoveryService.listByAppAndGetNewPaths(
                                                newSessionUuid,
                                                recoveryForward.getSessionRequest().getAppScan(),
                                                recoveryForward.getSessionRequest().getAppType(),
                                                forwardRequest.getPaths()
                                        ) : forwardRequest.getPaths()
                            )
                            .setPack(forwardRequest.getPack())
                            .setEncoding(DtoHelperService.convertTo(ApiConstants.ACTIVITY_ENCODING.class, forwardRequest.getEncoding()))
                            .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, createRequest.getHvType()))
                            .setBackupObjectSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, sourceType))
                            .setOptions(forwardRequest.getOptions())
                            .setPathObjects(
                                    Boolean.TRUE == recoveryForward.getSessionRequest().getOlrSupport() ?
                                            null :
                                            forwardRequest.getPathObjects()
                            );
                    break;
                case EXPORT_TO_SHARE:
                    // The export context of the new session is read from the ephemeral store so
                    // that the CIFS credentials can be attached to it after the result DTO is
                    // built; they are not put on the DTO.
                    context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", newSessionUuid);
                    recoveryExport = gson.fromJson(activityRecovery.getDetails(), RecoveryExportDto.class);
                    exportRequest = recoveryExport.getExportRequest();
                    o = new FileExportRequestResultDto()
                            .setSessionUuid(newSessionUuid)
                            .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_RECOVERY_TYPE.class, activityRecovery.getType()))
                            .setLocation(DtoHelperService.convertTo(FileExportRequestResultDto.LOCATION.class, exportRequest.getLocation()))
                            .setBoVid(exportRequest.getBoVid())
                            .setPaths(exportRequest.getPaths())
                            .setPath(exportRequest.getPath())
                            .setAdvancedOptions(exportRequest.getAdvancedOptions())
                            .setClientTimeOffsetToUtc(exportRequest.getClientTimeOffsetToUtc())
                            .setPathObjects(exportRequest.getPathObjects());
                    // Credentials travel through the session context, where later export steps on
                    // this session can read them.
                    context.setCifsCredentials(exportRequest.getCredentialDto());
                    break;
                default:
                    throw new FeatureNotSupportedException("activity recovery type not supported: " + activityRecovery.getType());
            }

            // Logs the rebuilt request as text through toString of the result DTO.
            alerter.l7info("activity.recovery.log.detailed.info", o.toString());

            return (T) o;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Picks the session opener by hypervisor type: NAS uses the NAS operation, PHYSICAL uses the
     * file-level operation only when the source type is FILE_LEVEL, and every other type uses
     * ItemRecoveryService.createSession. For PHYSICAL with any other source type no session is
     * opened and null is returned, which the caller passes to waitActiveState.
     */
    private String openNewSession(OpenRequest openRequest, CommonConstants.HvType hvType, BackupObject.SOURCE_TYPE sourceType) throws ItemRecoveryServiceException {
        String newSessionUuid = null;
        if (CommonConstants.HvType.NAS.equals(hvType)) {
            newSessionUuid = nasSessionOpenOperation.run(openRequest).getSessionUuid();
        } else if (CommonConstants.HvType.PHYSICAL.equals(hvType)) {
            if (BackupObject.SOURCE_TYPE.FILE_LEVEL.equals(sourceType)) {
                newSessionUuid = fileLevelSessionOpenOperation.run(openRequest).getSessionUuid();
            }
        } else {
            newSessionUuid = itemRecoveryService.createSession(openRequest).getSessionUuid();
        }
        return newSessionUuid;
    }

    /**
     * Rebuilds a file recovery to an agent. It creates an agent session on the target host, waits
     * for it, mounts the backup through a virtual mount session bound to that agent, and returns a
     * FileRecoveryRequestResultDto keyed by the agent session uuid. Once the agent session exists,
     * any failure in the later steps closes it forcibly before the error is rethrown.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForFlr(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            FileRecoveryDto frDto = gson.fromJson(activityRecovery.getDetails(), FileRecoveryDto.class);
            AgentSessionRequestDto dto = frDto.getAgentSessionRequestDto();

            alerter.l7info("activity.recovery.log.session.create.new.with.info.file", frDto);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                    .setCredential(dto.getCredentialDto())
                    .setVid(dto.getVid())
                    .setIpAddress(dto.getIpAddress())
                    .setTransporterVid(dto.getTransporterVid())
                    .setPort(dto.getPort());
            // Proxy settings are copied only when a proxy transporter vid is present; the proxy
            // host is looked up by that vid, and the mount-to-proxy flag comes from the same agent
            // request.
            if (frDto.getAgentSessionRequestDto().getProxyTransporterVid() != null) {
                createAgentRequest
                        .setProxyTransporterVid(frDto.getAgentSessionRequestDto().getProxyTransporterVid())
                        .setProxyTransporterHost(transporterService.getByVid(frDto.getAgentSessionRequestDto().getProxyTransporterVid()))
                        .setMountToProxyTransporter(frDto.getAgentSessionRequestDto().isMountToProxyTransporter());
            }
            // Created outside the inner try, so a failure here has no session to close and reaches
            // the outer catches directly.
            CreateAgentResponse createAgentResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);
            String agentSessionUuid = createAgentResponse.getSessionUuid();
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", agentSessionUuid);

                SessionRequestDto createRequest = frDto.getSessionRequest();
                FlrConstants.APP_TYPE appType = createRequest.getAppType() != null
                            ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType())
                            : FlrConstants.APP_TYPE.NONE;
                // App type falls back to NONE when the stored request has none; the mount is
                // requested only after the agent session is ACTIVE.
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                FileRecoveryRequestDto recoveryRequest = frDto.getFileRecoveryRequestDto();
                AbstractActivityDetailDto o = new FileRecoveryRequestResultDto()
                        .setSessionUuid(agentSessionUuid)
                        .setLocation(DtoHelperService.convertTo(FileRecoveryRequest.LOCATION.class, recoveryRequest.getLocation()))
                        .setOverwriteBehaviour(DtoHelperService.convertTo(FileRecoveryRequest.OVERWRITE_BEHAVIOUR.class, recoveryRequest.getOverwriteBehaviour()))
                        .setPath(recoveryRequest.getPath())
                        .setPaths(recoveryRequest.getPaths())
                        .setRecoveryType(DtoHelperService.convertTo(FileRecoveryRequest.RECOVERY_TYPE.class, recoveryRequest.getRecoveryType()))
                        .setPathObjects(recoveryRequest.getPathObjects());
                // Credentials go onto the agent context instead of the result DTO.
                context.setCifsCredentials(recoveryRequest.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", o.toString());

                return (T) o;
            } catch (Throwable t) {
                // Closes the agent session with force, then rethrows wrapped in a new Throwable.
                // Because of that wrapping, an ItemNoLongerExistsException raised inside this
                // block reaches the generic catch below; only one thrown before this inner try
                // maps to the server-does-not-exist message.
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (ItemNoLongerExistsException e) {
            // Replaces the cause with the localized message, so the caller sees the missing-server
            // text rather than the original exception.
            throw new ActivityServiceException(Lang.get("services.rts.recovery.server.does.not.exist"));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Same agent-plus-virtual-mount sequence as file recovery, without proxy settings. The SQL
     * instance from the stored agent request is put on the agent context before mounting, and the
     * app type defaults to MS_SQL.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForSql(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            SqlRecoveryDto sqlRecoveryDto = gson.fromJson(activityRecovery.getDetails(), SqlRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.sql", sqlRecoveryDto);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                .setCredential(sqlRecoveryDto.getAgentSessionRequestDto().getCredentialDto())
                .setVid(sqlRecoveryDto.getAgentSessionRequestDto().getVid())
                .setTransporterVid(sqlRecoveryDto.getAgentSessionRequestDto().getTransporterVid())
                .setIpAddress(sqlRecoveryDto.getAgentSessionRequestDto().getIpAddress())
                .setPort(sqlRecoveryDto.getAgentSessionRequestDto().getPort());
            String agentSessionUuid = rtsItemRecoveryService.createAgentSession(createAgentRequest).getSessionUuid();
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", agentSessionUuid);

                // Set before createVirtualMountSession runs, so the instance is already on the
                // context when the mount is requested.
                context.setInstance(sqlRecoveryDto.getAgentSessionRequestDto().getInstance());

                SessionRequestDto createRequest = sqlRecoveryDto.getSessionRequest();

                FlrConstants.APP_TYPE appType = createRequest.getAppType() != null
                        ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType())
                        : FlrConstants.APP_TYPE.MS_SQL;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                SqlRecoveryRequestDto dto = sqlRecoveryDto.getSqlRecoveryRequestDto();
                // The result carries the agent session uuid and the SQL options converted to the
                // request enums, with its type fixed to SOURCE_SQL.
                AbstractActivityDetailDto result = new SqlRecoveryRequestResultDto()
                        .setSessionUuid(agentSessionUuid)
                        .setScope(DtoHelperService.convertTo(SqlRecoveryRequest.SCOPE.class, dto.getScope()))
                        .setPaths(dto.getPaths())
                        .setLocation(DtoHelperService.convertTo(SqlRecoveryRequest.LOCATION.class, dto.getLocation()))
                        .setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.class, dto.getOverwriteBehaviour()))
                        .setExportType(DtoHelperService.convertTo(SqlRecoveryRequest.EXPORT_TYPE.class, dto.getExportType()))
                        .setExportPath(dto.getExportPath())
                        .setTargetDatabase(dto.getTargetDatabase())
                        .setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequest.RECOVERY_LEVEL.class, dto.getRecoveryLevel()))
                        .setCustomInstance(dto.getCustomInstance())
                        .setType(ApiConstants.ACTIVITY_RECOVERY_TYPE.SOURCE_SQL);
                // Credentials go onto the agent context; sqlRecovery later reads the CIFS
                // credentials from the result DTO instead.
                context.setCifsCredentials(dto.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", result.toString());

                return (T) result;
            } catch (Throwable t) {
                // Forced close of the agent session created above; a failure while closing
                // replaces the original error, and the outer catch wraps it.
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }

        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Creates the agent session through createAgentSession, then follows the
     * agent-plus-virtual-mount sequence with the app type defaulting to EXCHANGE. A failure after
     * the agent session exists closes it forcibly before rethrowing.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForExchange(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            ExchangeRecoveryDto exchangeRecoveryDto = gson.fromJson(activityRecovery.getDetails(), ExchangeRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.exchange", exchangeRecoveryDto);

            String agentSessionUuid = createAgentSession(exchangeRecoveryDto.getAgentSessionRequestDto());
            try {
                waitActiveState(agentSessionUuid);
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", agentSessionUuid);

                SessionRequestDto createRequest = exchangeRecoveryDto.getSessionRequest();

                FlrConstants.APP_TYPE appType = createRequest.getAppType() != null
                        ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType())
                        : FlrConstants.APP_TYPE.EXCHANGE;
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                ExchangeRecoveryRequestDto dto = exchangeRecoveryDto.getExchangeRecoveryRequestDto();
                // convert copies the stored session uuid, which is then replaced here with the new
                // agent session uuid; the type is fixed to SOURCE_EXCHANGE.
                AbstractActivityDetailDto result = convert(dto)
                        .setSessionUuid(agentSessionUuid)
                        .setType(ApiConstants.ACTIVITY_RECOVERY_TYPE.SOURCE_EXCHANGE);
                context.setCifsCredentials(dto.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info", result.toString());

                return (T) result;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Creates the agent session through createAgentSession, which waits for ACTIVE, then mounts
     * with the app type defaulting to MS_AD. The result copies the recovery options, items and
     * paths, including the DIT-recovery and stop-instance flags; a failure after the agent session
     * exists closes it.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForMsAd(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            MsAdRecoveryDto msadRecoveryDto = gson.fromJson(activityRecovery.getDetails(), MsAdRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.msad", msadRecoveryDto);

            AgentSessionRequestDto agentSessionRequestDto = msadRecoveryDto.getAgentSessionRequestDto();
            String agentSessionUuid = createAgentSession(agentSessionRequestDto);
            try {
                AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", agentSessionUuid);

                SessionRequestDto createRequest = msadRecoveryDto.getSessionRequest();

                FlrConstants.APP_TYPE appType = createRequest.getAppType() != null
                        ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequest.getAppType())
                        : FlrConstants.APP_TYPE.MS_AD;
                // Mount request uses the current user session id and the stored save point of the
                // backup object.
                createVirtualMountSession(createRequest, agentSessionUuid, appType);

                MsAdRecoveryRequestDto recoveryRequestDto = msadRecoveryDto.getMsadRecoveryRequestDto();
                AbstractActivityDetailDto o = new MsAdRecoveryRequestResultDto()
                        .setSessionUuid(agentSessionUuid)
                        .setOverwriteBehaviour(DtoHelperService.convertTo(MsAdRecoveryRequest.OVERWRITE_BEHAVIOUR.class, recoveryRequestDto.getOverwriteBehaviour()))
                        .setRecoveryType(DtoHelperService.convertTo(MsAdRecoveryRequest.RECOVERY_TYPE.class, recoveryRequestDto.getRecoveryType()))
                        .setLocation(DtoHelperService.convertTo(MsAdRecoveryRequest.LOCATION.class, recoveryRequestDto.getLocation()))
                        .setItems(recoveryRequestDto.getItems())
                        .setPath(recoveryRequestDto.getPath())
                        .setDatabasePath(recoveryRequestDto.getDatabasePath())
                        .setUserPassword(DtoHelperService.convertTo(MsAdRecoveryRequest.USER_PASSWORD.class, recoveryRequestDto.getUserPassword()))
                        .setDitRecovery(recoveryRequestDto.isDitRecovery())
                        .setStopADInstance(recoveryRequestDto.isStopADInstance());
                context.setCifsCredentials(recoveryRequestDto.getCredentialDto());

                alerter.l7info("activity.recovery.log.detailed.info.msad", o.toString());

                return (T) o;
            } catch (Throwable t) {
                closeAgentSession(agentSessionUuid);
                throw new Throwable(t);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Opens a synchronous disk mount session for the stored save point first, then an agent
     * session on the target host, and waits only on the agent session. The result holds both
     * session uuids plus the selected disks and malware detection settings that diskMount consumes
     * later.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForDiskMount(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            DiskMountRecoveryDto diskMountRecoveryDto = gson.fromJson(activityRecovery.getDetails(), DiskMountRecoveryDto.class);

            alerter.l7info("activity.recovery.log.session.create.new.with.info.file", diskMountRecoveryDto);

            VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                    .setHvType(diskMountRecoveryDto.getSessionRequest().getHvType())
                    .setId(diskMountRecoveryDto.getSessionRequest().getTargetId())
                    .setSpId(diskMountRecoveryDto.getSessionRequest().getSavePointId())
                    .setType(diskMountRecoveryDto.getSessionRequest().getTargetType())
                    .setAsync(false);

            // async false makes this a blocking request; its session uuid is placed on the result
            // unchanged.
            OpenResponse diskMountResponse = rtsItemRecoveryService.createDiskMountSession(virtualMountRequest);

            CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                    .setCredential(diskMountRecoveryDto.getAgentSessionRequestDto().getCredentialDto())
                    .setVid(diskMountRecoveryDto.getAgentSessionRequestDto().getVid())
                    .setTransporterVid(diskMountRecoveryDto.getAgentSessionRequestDto().getTransporterVid())
                    .setIpAddress(diskMountRecoveryDto.getAgentSessionRequestDto().getIpAddress())
                    .setPort(diskMountRecoveryDto.getAgentSessionRequestDto().getPort());

            CreateAgentResponse createAgentResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);
            String agentSessionUuid = createAgentResponse.getSessionUuid();

            // Only the agent session is polled here; the disk mount session was requested
            // synchronously above.
            waitActiveState(agentSessionUuid);

            AbstractActivityDetailDto o = new DiskMountRequestResultDto()
                    .setAgentSession(agentSessionUuid)
                    .setDiskMountSession(diskMountResponse.getSessionUuid())
                    .setSelectedDisks(diskMountRecoveryDto.getDiskMountRequestDto().getSelectedDisks())
                    .setMalwareDetectionDto(diskMountRecoveryDto.getDiskMountRequestDto().getMalwareDetectionDto());

            alerter.l7info("activity.recovery.log.detailed.info", o.toString());

            return (T) o;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Three steps shared with the NAS and file-level builders: parse the details and clear the
     * stored session uuid, open a session with the matching operation and wait for ACTIVE, then
     * wrap the stored request into the result DTO with the new uuid.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForOffice365(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            Office365RecoveryDto office365RecoveryDto = getOffice365RecoveryDto(activityRecovery);

            String sessionUuid = activateOffice365SessionOpenOperation(office365RecoveryDto);

            Office365RecoveryRequestResultDto office365RecoveryRequestResultDto = prepareOffice365RecoveryRequestResultDto(office365RecoveryDto, sessionUuid);

            return (T) office365RecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * NAS version of the three-step parse, open and wrap sequence, using the NAS open operation.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForNas(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            NasRecoveryDto nasRecoveryDto = getNasRecoveryDto(activityRecovery);

            String sessionUuid = activateNasSessionOpenOperation(nasRecoveryDto);

            NasRecoveryRequestResultDto nasRecoveryRequestResultDto = prepareNasRecoveryRequestResultDto(nasRecoveryDto, sessionUuid);

            return (T) nasRecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * File-level version of the three-step parse, open and wrap sequence, using the file-level
     * open operation.
     */
    private <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedForFileLevel(ActivityRecovery activityRecovery) throws ActivityServiceException {
        try {
            FileLevelRecoveryDto fileLevelRecoveryDto = getFileLevelRecoveryDto(activityRecovery);

            String sessionUuid = activateFileLevelSessionOpenOperation(fileLevelRecoveryDto);

            FileLevelRecoveryRequestResultDto fileLevelRecoveryRequestResultDto = prepareFileLevelRecoveryRequestResultDto(fileLevelRecoveryDto, sessionUuid);

            return (T) fileLevelRecoveryRequestResultDto;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private Office365RecoveryDto getOffice365RecoveryDto(ActivityRecovery activityRecovery) {
        Office365RecoveryDto office365RecoveryDto = gson.fromJson(activityRecovery.getDetails(), Office365RecoveryDto.class);
        // clear the old session uuid so that a new session is created
        office365RecoveryDto.getOffice365RecoveryRequest().setSessionUuid(null);

        // The recovery record id is kept on the DTO so that activateOffice365SessionOpenOperation
        // can pass it as the original recovery activity id.
        office365RecoveryDto.setOriginalRecoveryActivityId(activityRecovery.getId());

        alerter.l7info("activity.recovery.log.session.create.new.with.info.office365", office365RecoveryDto);
        return office365RecoveryDto;
    }

    /**
     * Parses NAS details, clears the stored session uuid and records the recovery record id, which
     * activateNasSessionOpenOperation forwards on the open request.
     */
    private NasRecoveryDto getNasRecoveryDto(ActivityRecovery activityRecovery) {
        NasRecoveryDto nasRecoveryDto = gson.fromJson(activityRecovery.getDetails(), NasRecoveryDto.class);
        // clear the old session uuid so that a new session is created
        nasRecoveryDto.getNasRecoveryRequest().setSessionUuid(null);

        nasRecoveryDto.setOriginalRecoveryActivityId(activityRecovery.getId());

        alerter.l7info("activity.recovery.log.session.create.new.with.info.nas", nasRecoveryDto);
        return nasRecoveryDto;
    }

    /**
     * Parses file-level details and clears the stored session uuid before the new session is
     * opened.
     */
    private FileLevelRecoveryDto getFileLevelRecoveryDto(ActivityRecovery activityRecovery) {
        FileLevelRecoveryDto fileLevelRecoveryDto = gson.fromJson(activityRecovery.getDetails(), FileLevelRecoveryDto.class);
        // clear the old session uuid so that a new session is created
        fileLevelRecoveryDto.getFileLevelRecoveryRequest().setSessionUuid(null);

        alerter.l7info("activity.recovery.log.session.create.new.with.info.filelevel", fileLevelRecoveryDto);
        return fileLevelRecoveryDto;
    }

    /**
     * Builds an OpenRequest from the stored session request with object-level support off, passing
     * the save point encryption password id and the original activity id. It runs the NAS open
     * operation and blocks until the session is ACTIVE or waitActiveState gives up.
     */
    private String activateNasSessionOpenOperation(NasRecoveryDto nasRecoveryDto) throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = nasRecoveryDto.getSessionRequest();

        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setOriginalRecoveryActivityId(nasRecoveryDto.getOriginalRecoveryActivityId())
                .setSavepointEncryptionPasswordId(nasRecoveryDto.getSpEncryptionPasswordId());

        OpenResponse openResponse = nasSessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();

        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Builds the same kind of OpenRequest as the NAS variant, without an original activity id,
     * runs the file-level open operation and waits for ACTIVE.
     */
    private String activateFileLevelSessionOpenOperation(FileLevelRecoveryDto fileLevelRecoveryDto) throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = fileLevelRecoveryDto.getSessionRequest();

        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setSavepointEncryptionPasswordId(fileLevelRecoveryDto.getSpEncryptionPasswordId());

        OpenResponse openResponse = fileLevelSessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();

        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Builds the result from the stored NAS request, marks it SOURCE_NAS, sets the new session
     * uuid and logs it.
     */
    private NasRecoveryRequestResultDto prepareNasRecoveryRequestResultDto(NasRecoveryDto nasRecoveryDto, String sessionUuid) {
        NasRecoveryRequestResultDto nasRecoveryRequestResultDto = new NasRecoveryRequestResultDto(nasRecoveryDto.getNasRecoveryRequest())
                .setType(ApiConstants.ACTIVITY_RECOVERY_TYPE.SOURCE_NAS)
                .setSessionUuid(sessionUuid);

        alerter.l7info("activity.recovery.log.detailed.info", nasRecoveryRequestResultDto.toString());
        return nasRecoveryRequestResultDto;
    }

    /**
     * Builds the result from the stored file-level request, marks it SOURCE_FILE_LEVEL, sets the
     * new session uuid and logs it.
     */
    private FileLevelRecoveryRequestResultDto prepareFileLevelRecoveryRequestResultDto(FileLevelRecoveryDto fileLevelRecoveryDto, String sessionUuid) {
        FileLevelRecoveryRequestResultDto fileLevelRecoveryRequestResultDto = new FileLevelRecoveryRequestResultDto(fileLevelRecoveryDto.getFileLevelRecoveryRequest())
                .setType(ApiConstants.ACTIVITY_RECOVERY_TYPE.SOURCE_FILE_LEVEL)
                .setSessionUuid(sessionUuid);

        alerter.l7info("activity.recovery.log.detailed.info", fileLevelRecoveryRequestResultDto.toString());
        return fileLevelRecoveryRequestResultDto;
    }

    /**
     * Same request as the NAS variant, including the original activity id and encryption password
     * id, but run through the Office 365 open operation before waiting for ACTIVE.
     */
    private String activateOffice365SessionOpenOperation(Office365RecoveryDto office365RecoveryDto) throws ActivityServiceException, ItemRecoveryServiceException {
        SessionRequestDto sessionRequestDto = office365RecoveryDto.getSessionRequest();

        OpenRequest openRequest = new OpenRequest()
                .setApplicationType(sessionRequestDto.getAppType())
                .setAppScan(sessionRequestDto.getAppScan())
                .setHvType(sessionRequestDto.getHvType())
                .setId(sessionRequestDto.getTargetId())
                .setSpId(sessionRequestDto.getSavePointId())
                .setType(sessionRequestDto.getTargetType())
                .setOlrSupport(false)
                .setOriginalRecoveryActivityId(office365RecoveryDto.getOriginalRecoveryActivityId())
                .setSavepointEncryptionPasswordId(office365RecoveryDto.getSpEncryptionPasswordId());

        OpenResponse openResponse = office365SessionOpenOperation.run(openRequest);
        String sessionUuid = openResponse.getSessionUuid();

        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Builds the result from the stored Office 365 request, marks it with the OFFICE365 recovery
     * type and the new session uuid, and logs it.
     */
    private Office365RecoveryRequestResultDto prepareOffice365RecoveryRequestResultDto(Office365RecoveryDto office365RecoveryDto, String sessionUuid) {
        Office365RecoveryRequestResultDto office365RecoveryRequestResultDto = new Office365RecoveryRequestResultDto(office365RecoveryDto.getOffice365RecoveryRequest())
                .setType(ApiConstants.ACTIVITY_RECOVERY_TYPE.OFFICE365)
                .setSessionUuid(sessionUuid);

        alerter.l7info("activity.recovery.log.detailed.info", office365RecoveryRequestResultDto.toString());
        return office365RecoveryRequestResultDto;
    }

    /**
     * Creates an agent session from credentials, vid, IP address, port and the snapshot flag, and
     * returns its uuid only after waitActiveState sees it ACTIVE. Unlike the requests built inline
     * for SQL and file recovery, no transporter vid is set here.
     */
    private String createAgentSession(AgentSessionRequestDto agentSessionRequestDto) throws RtsItemRecoveryServiceException, ActivityServiceException {
        CreateAgentRequest createAgentRequest = new CreateAgentRequest()
                .setCredential(agentSessionRequestDto.getCredentialDto())
                .setVid(agentSessionRequestDto.getVid())
                .setIpAddress(agentSessionRequestDto.getIpAddress())
                .setPort(agentSessionRequestDto.getPort())
                .setCreateSnapshot(agentSessionRequestDto.isCreateSnapshot());
        CreateAgentResponse createResponse = rtsItemRecoveryService.createAgentSession(createAgentRequest);
        String sessionUuid = createResponse.getSessionUuid();
        waitActiveState(sessionUuid);
        return sessionUuid;
    }

    /**
     * Spring Security grants access when the caller holds any one of the listed authorities;
     * Licensed pairs each property with the required value by position. The call delegates to
     * ActivityRecoveryService.start, and any failure is wrapped.
     */
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, LicensingConstants.PROPERTY.RECOVERY_CAN_OLR, LicensingConstants.PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT, LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR}, value = {true, true, true, true})
    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.start(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Opens a fresh session for the activity through createSessionAndGetDetailedInfo, then
     * dispatches on the DTO's runtime class to the runner that resubmits the recovery.
     * clientTimeOffsetToUtc is in milliseconds and is read only by the forward and export runners
     * to derive the client time zone.
     */
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, LicensingConstants.PROPERTY.RECOVERY_CAN_OLR, LicensingConstants.PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT}, value = {true, true, true})
    @Override
    public void restart(Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            // The activity is loaded first, so an unknown id fails before any session is opened.
            AbstractActivityDetailDto requestDto = createSessionAndGetDetailedInfo(activity.getId());

            // The instanceof chain picks exactly one runner; the DTO already carries the new
            // session uuid, so each runner works against that session.
            if (requestDto instanceof ForwardRequestResultDto) {
                forwardRecovery((ForwardRequestResultDto) requestDto, clientTimeOffsetToUtc);
            } else if (requestDto instanceof SqlRecoveryRequestResultDto) {
                sqlRecovery((SqlRecoveryRequestResultDto) requestDto);
            } else if (requestDto instanceof DiskMountRequestResultDto) {
                diskMount((DiskMountRequestResultDto) requestDto);
            } else if (requestDto instanceof Office365RecoveryRequestResultDto) {
                office365Recovery((Office365RecoveryRequestResultDto) requestDto);
            } else if (requestDto instanceof FileRecoveryRequestResultDto) {
                sourceFileRecovery((FileRecoveryRequestResultDto) requestDto);
            } else if (requestDto instanceof FileExportRequestResultDto) {
                sourceFileExport((FileExportRequestResultDto) requestDto, clientTimeOffsetToUtc);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, LicensingConstants.PROPERTY.RECOVERY_CAN_OLR, LicensingConstants.PROPERTY.RECOVERY_CAN_VIRTUAL_MOUNT}, value = {true, true, true})
    @Override
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            // Varargs may be empty, in which case nothing is stopped and the method returns
            // normally.
            for (Long id : idList) {
                activityRecoveryService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Polls the session state every 2000 ms and returns as soon as an existing session reports
     * ACTIVE; a missing session or any other state just waits for the next poll. The loop
     * continues while waitCount is at most 1800000, so up to 901 polls and about 30 minutes of
     * sleep pass before the timeout message is thrown. That exception, like an
     * InterruptedException from sleep, is wrapped again by the catch.
     */
    private void waitActiveState(String uuid) throws ActivityServiceException {
        int wait = 2000;
        int waitTimeout = 1800000;
        int waitCount = 0;
        try {
            ProlongResponse response;
            ApiConstants.RECOVERY_SESSION_STATE state;
            do {
                response = rtsItemRecoveryService.getStateAndProlong(uuid);
                if (response.isExists()) {
                    state = DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState());
                    if (state == ApiConstants.RECOVERY_SESSION_STATE.ACTIVE) {
                        return;
                    }
                }
                Thread.sleep(wait);
                // Counts only sleep time, not the time spent in getStateAndProlong, so the real
                // wall-clock wait grows with slow state calls.
                waitCount += wait;

            } while (waitCount <= waitTimeout);
            throw new ActivityServiceException(Lang.get("activity.state.active.checking.timeout"));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Default close used by the session builders' cleanup paths is forced.
     */
    private void closeAgentSession(String agentSessionUuid) throws ActivityServiceException {
        closeAgentSession(agentSessionUuid, true);
    }

    /**
     * Rejects an empty uuid through ValidationUtils before any request is built, then asks
     * rtsItemRecoveryService to close the agent session synchronously with the given force flag;
     * failures from the close call are wrapped.
     */
    private void closeAgentSession(String agentSessionUuid, boolean force) throws ActivityServiceException {
        ValidationUtils.assertNotEmpty(agentSessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            CloseRequest request = (CloseRequest) new CloseRequest()
                    .setSessionUuid(agentSessionUuid)
                    .setForce(force)
                    .setAsync(false);
            rtsItemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Mounts the stored save point for the agent session synchronously, passing the current user
     * session id, the app scan flag and the resolved app type. The SQL and file recovery runners
     * later reach the mount through the virtual mount session context on the agent context.
     */
    private void createVirtualMountSession(SessionRequestDto createRequest, String agentSessionUuid, FlrConstants.APP_TYPE appType) throws RtsItemRecoveryServiceException {
        VirtualMountRequest openRequest = new VirtualMountRequest()
                .setHvType(createRequest.getHvType())
                .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                .setType(createRequest.getTargetType())
                .setId(createRequest.getTargetId())
                .setSpId(createRequest.getSavePointId())
                .setAppScan(createRequest.getAppScan())
                .setAppType(appType)
                .setAsync(false);
        rtsItemRecoveryService.createVirtualMountSession(agentSessionUuid, openRequest);
    }

    /**
     * Copies an Exchange request into the result DTO field by field; the four enum fields are
     * converted by DtoHelperService, the rest are copied as is, including the stored session uuid
     * that the caller overrides.
     */
    private ExchangeRecoveryRequestResultDto convert(ExchangeRecoveryRequestDto sourceDto) {
        ExchangeRecoveryRequestResultDto dto = new ExchangeRecoveryRequestResultDto();
        dto.setOverwriteBehaviour(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.OverwriteBehaviour.class, sourceDto.getOverwriteBehaviour()));
        dto.setExportLocation(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.ExportLocation.class, sourceDto.getExportLocation()));
        dto.setRecoveryType(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.RecoveryType.class, sourceDto.getRecoveryType()));
        dto.setExportType(DtoHelperService.convertTo(ExchangeRecoveryRequestResultDto.ExportType.class, sourceDto.getExportType()));
        dto.setSessionUuid(sourceDto.getSessionUuid());
        dto.setPaths(sourceDto.getPaths());
        dto.setExportPath(sourceDto.getExportPath());
        dto.setLocalPath(sourceDto.getLocalPath());
        dto.setTargetDatabase(sourceDto.getTargetDatabase());
        dto.setTargetMailbox(sourceDto.getTargetMailbox());
        dto.setMailboxName(sourceDto.getMailboxName());
        dto.setSelectedItemNames(sourceDto.getSelectedItemNames());
        return dto;
    }

    /**
     * Resubmits a forward on the new item recovery session. Each stored path is translated through
     * that session's name resolver, the untranslated ones travel as originPaths, and the request
     * is submitted with async set.
     */
    private void forwardRecovery(ForwardRequestResultDto requestDto, int clientTimeOffsetToUtc) throws ItemRecoveryServiceException {
        FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(requestDto.getSessionUuid());
        // Sized to the path count; the converted list keeps the order of the stored paths.
        List<String> convertedPaths = new ArrayList<>(requestDto.getPaths().size());
        for (String path : requestDto.getPaths()) {
            convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
        }

        String resultingFilename = null;
        // The offset is in milliseconds; for example 7200000 gives a fixed +02:00 zone. Joda
        // rejects offsets beyond ±23:59:59.999 with IllegalArgumentException.
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        // Only a packed forward gets a file name, built from the current time in the client's
        // zone; a null or false pack leaves the file name null.
        if (requestDto.getPack() != null && requestDto.getPack()) {
            org.joda.time.DateTime nowTz = new org.joda.time.DateTime().withZone(clientZone);
            String dateStr = com.company.product.utils.RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
            resultingFilename = com.company.product.utils.RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
        }

        // The encoding is converted to the download request's enum, and the client zone is passed
        // along with the pack flag and options.
        ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest()
                .setSessionUuid(requestDto.getSessionUuid())
                .setBody(requestDto.getBody())
                .setTo(requestDto.getTo())
                .setCc(requestDto.getCc())
                .setPaths(convertedPaths)
                .setNames(requestDto.getNames())
                .setResultingFilename(resultingFilename)
                .setSubject(requestDto.getSubject())
                .setClientTimeZone(clientZone)
                .setPack(requestDto.getPack())
                .setOptions(requestDto.getOptions())
                .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, requestDto.getEncoding()))
                .setOriginPaths(requestDto.getPaths())
                .setAsync(true);
        itemRecoveryService.forward(forwardRequest);
    }

    /**
     * Translates SQL paths with a resolver taken from the virtual mount session recorded in the
     * agent context, then submits the SQL recovery. Any failure becomes RtsItemRecoveryException.
     */
    private void sqlRecovery(SqlRecoveryRequestResultDto requestDto) throws RtsItemRecoveryException {
        try {
            AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", requestDto.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(context.getVirtualMountSessionContext().getUuid());
            List<String> paths = requestDto.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            // The DTO's own list is rewritten in place, so the getPaths call below hands the
            // converted paths to the request.
            paths.clear();
            paths.addAll(convertedPaths);

            // Rebuilds the request from the result DTO, converting each enum back to the
            // SqlRecoveryRequest types and taking the CIFS credentials from the DTO.
            SqlRecoveryRequest request = new SqlRecoveryRequest();
            request.setSessionUuid(requestDto.getSessionUuid())
                    .setScope(DtoHelperService.convertTo(SqlRecoveryRequest.SCOPE.class, requestDto.getScope()))
                    .setPaths(requestDto.getPaths()).setLocation(DtoHelperService.convertTo(SqlRecoveryRequest.LOCATION.class, requestDto.getLocation()))
                    .setOverwriteBehaviour(DtoHelperService.convertTo(SqlRecoveryRequest.OVERWRITE_BEHAVIOUR.class, requestDto.getOverwriteBehaviour()))
                    .setExportType(DtoHelperService.convertTo(SqlRecoveryRequest.EXPORT_TYPE.class, requestDto.getExportType()))
                    .setExportPath(requestDto.getExportPath())
                    .setCredentialDto(requestDto.getCredentialDto())
                    .setTargetDatabase(requestDto.getTargetDatabase())
                    .setRecoveryLevel(DtoHelperService.convertTo(SqlRecoveryRequest.RECOVERY_LEVEL.class, requestDto.getRecoveryLevel()))
                    .setCustomInstance(requestDto.getCustomInstance());
            rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Builds the mount request from both session uuids and the selected disks. When malware
     * detection settings exist the disks are scanned first, and mounting happens only if the scan
     * call returns normally; any exception from either step becomes RtsItemRecoveryException.
     */
    private void diskMount(DiskMountRequestResultDto requestDto) throws RtsItemRecoveryException {
        MalwareDetectionDto malwareDetectionDto = requestDto.getMalwareDetectionDto();
        try {
            MountDisksRequestDto request = new MountDisksRequestDto();
            request.setAgentSession(requestDto.getAgentSession())
                    .setDiskMountSession(requestDto.getDiskMountSession())
                    .setSelectedDisks(requestDto.getSelectedDisks())
                    .setMalwareDetectionDto(malwareDetectionDto);
            // Without malware detection settings the scan is skipped and the disks are mounted
            // directly.
            if (malwareDetectionDto != null) {
                ItemRecoveryOperation operation = new ItemRecoveryOperation(false)
                        .setRequest(new RecoveryRequest());
                scanServerService.scanDisks(request, operation);
            }
            rtsItemRecoveryService.mountDisks(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Builds a new Office 365 request from the result DTO's item names, account, target mailbox
     * and location, Teams parameters and encryption password id, and hands it to
     * Office365Service.recover; failures become ItemRecoveryManagementException.
     */
    private void office365Recovery(Office365RecoveryRequestResultDto requestDto) throws ItemRecoveryManagementException {
        try {
            Office365RecoveryRequest office365RecoveryRequest = new Office365RecoveryRequest()
                .setItemNames(requestDto.getItemNames())
                .setAccountVid(requestDto.getAccountVid())
                .setTargetMailboxId(requestDto.getTargetMailboxId())
                .setTargetMailboxName(requestDto.getTargetMailboxName())
                .setOffice365TeamsRecoveryParameters(requestDto.getOffice365TeamsRecoveryParameters());
            office365RecoveryRequest.setTargetLocationId(requestDto.getTargetLocationId());
            office365RecoveryRequest.setTargetLocationName(requestDto.getTargetLocationName());
            office365RecoveryRequest.setSavepointEncryptionPasswordId(requestDto.getSavepointEncryptionPasswordId());
            office365Service.recover(office365RecoveryRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Rebuilds a file recovery request from the result DTO, translates its paths through the
     * virtual mount session's resolver and submits it; failures become RtsItemRecoveryException.
     */
    private void sourceFileRecovery(FileRecoveryRequestResultDto requestDto) throws RtsItemRecoveryException {
        try {

            FileRecoveryRequest request = new FileRecoveryRequest();
            request.setRecoveryType(requestDto.getRecoveryType())
                .setOverwriteBehaviour(requestDto.getOverwriteBehaviour())
                .setLocation(requestDto.getLocation())
                .setSessionUuid(requestDto.getSessionUuid())
                .setCredentialDto(requestDto.getCredentialDto())
                .setPath(requestDto.getPath())
                .setPaths(requestDto.getPaths());

            // The agent context must exist for this session uuid; its virtual mount session
            // supplies the name resolver.
            AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(context.getVirtualMountSessionContext().getUuid());

            List<String> paths = request.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            // Rewrites the list returned by request.getPaths in place instead of calling a setter,
            // so the converted paths reach recover only through that list instance.
            paths.clear();
            paths.addAll(convertedPaths);
            rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Resubmits an export on the new item recovery session. Unlike forward, a time-stamped
     * resulting file name is always generated in the client's zone. Paths are translated through
     * the session's resolver while the stored ones go along as originPaths.
     */
    private void sourceFileExport(FileExportRequestResultDto requestDto, int clientTimeOffsetToUtc) throws RtsItemRecoveryException {
        try {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            org.joda.time.DateTime nowTz = new org.joda.time.DateTime().withZone(clientZone);
            String dateStr = com.company.product.utils.RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
            // The file name comes from a localized template filled with the formatted timestamp
            // and rendered with "-" as the second argument.
            String resultingFilename = com.company.product.utils.RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(requestDto.getSessionUuid());

            List<String> paths = requestDto.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }

            // Location is converted to the export request enum; credentials and advanced options
            // come from the result DTO.
            ItemExportRequest itemExportRequest = new ItemExportRequest()
                .setLocation(DtoHelperService.convertTo(ItemExportRequest.LOCATION.class, requestDto.getLocation()))
                .setSessionUuid(requestDto.getSessionUuid()).setBoVid(requestDto.getBoVid()).setPaths(convertedPaths)
                .setOriginPaths(requestDto.getPaths()).setPath(requestDto.getPath())
                .setCredentialDto(requestDto.getCredentialDto()).setAdvancedOptions(requestDto.getAdvancedOptions())
                .setResultingFilename(resultingFilename);
            itemRecoveryService.export(itemExportRequest);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Returns the file name part of a path as given by FileUtils.getFilename, except that a name
     * of "." is replaced by the localized root-node name.
     */
    private String getContent(String item) {
        String itemName = FileUtils.getFilename(item);
        if (itemName.equals(".")) {
            return Lang.get("activity.recovery.item.root.node.name");
        } else {
            return itemName;
        }
    }

}
