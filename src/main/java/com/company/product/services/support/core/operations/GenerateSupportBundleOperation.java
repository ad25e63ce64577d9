/*
 * Builds a support bundle ZIP for one SupportBundle record and moves that record through its
 * states. run takes a lock and registers a stoppable operation, marks the bundle RUNNING, and
 * calls generateContent to write the archive into the support-data folder. generateContent writes
 * JSON metadata first. It then adds each section whose collection target on the bundle is not
 * NONE: subsystem state, redacted system info with a thread dump, logs, repository metadata and
 * database files. API client text and any UI attachment are added as well. Per-tenant data is
 * gathered by running collectors as system inside each tenant's context. A stop raises
 * IOException("stopped") from assertNotStopped, generateContent then deletes the partial file and
 * returns null, and run cancels the bundle; other failures mark it FAILED and raise an event.
 */
package com.company.product.services.support.core.operations;

import com.company.product.api.support.supportBundle.LicensingInfoMetadata;
import com.company.product.api.support.supportBundle.SupportBundleConstants;
import com.company.product.api.support.supportBundle.SupportBundleMetadata;
import com.company.product.api.support.supportBundle.SupportBundleProductVersion;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventMaintenanceService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.realtime.RealtimeReplicationLogsService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleCreateFailedEvent;
import com.company.product.services.support.core.event.SupportBundleCreatedEvent;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskExecutorSupportData;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ModifiedDateFileFilter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.thread.ThreadUtils;
import com.company.product.utils.zip.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.NetworkInterface;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring bean whose instance state is only the injected services and one Gson built at
 * construction. Gson instances are thread-safe, so concurrent runs share it, while run takes a
 * lock per bundle before working on that bundle.
 */
@Component
public class GenerateSupportBundleOperation extends AbstractSupportBundleOperation {

    /**
     * Supplies the support-data folder that generateContent checks for existence, write access and
     * free space before creating the ZIP there.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Used only to remove the second-to-last bundle once a bundle with a NONE or AUTO target has
     * its file recorded.
     */
    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;

    @Autowired
    private EventMaintenanceService eventMaintenanceService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Source of the current tenant and of the tenant maps that the ALL_TENANTS branches for
     * events, licensing, logs and repository metadata iterate.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private RealtimeReplicationLogsService realtimeReplicationLogsService;

    /**
     * A pretty-printing serializer shared by every JSON entry (metadata, events, task executor,
     * licensing). Each entry writes through a fresh JsonWriter on the zip stream, so the output
     * goes straight into whichever entry is currently open.
     */
    private final Gson gson = SerializationUtils.createGsonSerializer().
            setPrettyPrinting().
            create();

    // increment only if format has changed (e.g. we completely dropped some data or added something completely different)
    // otherwise keep the same. Consumer side should be able to identify which data is available in a particular format
    private static final int BUNDLE_FORMAT_VERSION = 7;
    /**
     * Divisor from nanoseconds to milliseconds, used for getProcessCpuTime, which reports
     * nanoseconds. For example, 2,500,000,000 ns / 1,000,000 = 2,500 ms, which prettyMilliseconds
     * then renders.
     */
    private static final long TO_MILLIS = 1_000_000;
    /**
     * A ten-second limit passed only through the four-argument dumpTo, whose failures still print
     * a placeholder line. Commands called through the three-argument form get no explicit limit
     * from this class.
     */
    private static final long NATIVE_COMMAND_TIMEOUT_MS = 10_000;
    /**
     * Exact key names dropped from the system property dump before redaction, so these keys do not
     * appear at all. Keys caught by isSensitiveKey, by contrast, stay listed with a redacted
     * value. The comparison uses String.valueOf(key) and is case-sensitive.
     */
    private static final List<String> BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER = Collections.singletonList(
            "database.encryption.key"
    );

    // redaction of secrets from the support bundle
    private static final String REDACTED = "<redacted>";
    // case-insensitive substrings that mark a property key as sensitive
    private static final List<String> SENSITIVE_KEY_TOKENS = Arrays.asList(
            "password", "passwd", "passphrase", "pwd",
            "secret", "token", "credential",
            "apikey", "accesskey", "privatekey", "sessionkey", "authorization"
    );
    // mount option shapes that carry secrets: username=, domain=, password[2]=, pass[word]=, credentials=, secretkey=, secret=, cred=
    // \b (not ^ or ,) also catches options that appear after others inside the comma-separated field;
    // the value ends at a comma or whitespace
    private static final Pattern MOUNT_SECRET_PATTERN =
            Pattern.compile("(?i)\\b(username|user|domain|password2|password|passwd|pass|credentials|cred|secretkey|secret)=([^,\\s]*)");
    // key=value secrets inside property values; a value may be "quoted", otherwise it ends at whitespace
    private static final Pattern VALUE_SECRET_PATTERN =
            Pattern.compile("(?i)\\b(password2|password|passwd|passphrase|pass|pwd|secret|token|credential|api[-_.]?key|access[-_.]?key|private[-_.]?key|session[-_.]?key|authorization)=(\"[^\"]*\"|[^\\s]*)");

    /**
     * Drives one bundle from lock to final state in a fixed order: lock, register the operation,
     * skip if a file already exists, mark RUNNING, generate, record the file, prune the previous
     * bundle, then cancel or finish. The finally block always releases the lock, unregisters the
     * operation and deletes the request's attachment.
     */
    public void run(GenerateSupportBundleRequest request) throws SupportServiceException {
        LockResult lock = null;
        Operation operation = null;
        SupportBundle sb = null;

        try {
            sb = request.getSupportBundle();

            // Locking comes first so that, if it throws, lock is still null in the catch block.
            // That null is how a LockServiceException raised while acquiring is told apart from a
            // later failure in the skip-on-lock-fail case.
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.create")), LockingConstants.LOCK_REASON.CREATE);
            sb = gr.reattach(sb);

            // The registered operation carries the stop flag checked throughout generation and the
            // progress listener handed to collectors. It is unregistered in finally.
            operation = registerOperation(sb);

            // An existing filename means the archive was already produced, so the run returns
            // without touching the state. The finally block still unlocks, unregisters and deletes
            // the attachment.
            if (sb.getFilename() != null) { // already generated
                return;
            }

            supportBundleService.updateState(sb, SupportBundle.STATE.RUNNING);

            if (request.isFromUI()) {
                Utils.sleepPeacefully(1500);
            }

            // Returns null only when generation was stopped. Because operation.isStopped() then
            // stays true, that case turns into cancelSupportBundle below, while real failures
            // arrive as a SupportServiceException in the catch block.
            File sbFile = generateContent(sb,
                    storageFolderService.getFolder("support-data"),
                    request.getAttachment(),
                    request.getAttachmentName(),
                    operation,
                    request.getStartDate(),
                    request.getEndDate(),
                    request.getTimezoneId());

            if (sbFile != null) {
                // Records the file's name and byte length on the bundle; the created event later
                // reads the size back through the instance returned by gr.reattach.
                supportBundleService.updateTargetFile(sb, sbFile.getName(), sbFile.length());

                // For NONE and AUTO targets the new bundle pushes out the one before it.
                // getSecondToLastSupportBundle is asked after the new file is recorded, and a
                // failed removal is only reported, never failing this run.
                if (SupportBundle.TARGET.NONE.equals(sb.getTarget()) ||
                        SupportBundle.TARGET.AUTO.equals(sb.getTarget())) {

                    SupportBundle secondToLastSb = supportBundleService.getSecondToLastSupportBundle();
                    if (secondToLastSb != null) {
                        try {
                            manageSupportBundleOperation.remove(new RemoveSupportBundleRequest(secondToLastSb));
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }

            // A stop that arrived after the file was written still cancels the bundle here, even
            // though updateTargetFile has already recorded the file.
            if (operation.isStopped()) {
                cancelSupportBundle(sb);
            } else {
                // A bundle with no send target is finished here; the others are by their sending.
                if (SupportBundle.TARGET.NONE.equals(sb.getTarget())) {
                    supportBundleService.updateState(sb, SupportBundle.STATE.READY);
                }
                // The event reads name and size from the instance returned here, which is obtained
                // after the state and file updates above.
                sb = gr.reattach(sb);

                alerter.eventInfo(EventConstants.SOURCE.SUPPORT, new SupportBundleCreatedEvent(sb.getName(), sb.getSize()));
            }
        } catch (Throwable t) {
            // The run ends quietly only when acquiring the lock itself failed and the caller asked
            // to skip: no FAILED state, no error event, no exception. A LockServiceException
            // raised after the lock was held, or any failure without the skip flag, takes the
            // failure path below.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) { // skipped
                return;
            }

            // Recording the failure may itself fail. That failure is only reported, and the
            // original throwable is still wrapped and rethrown below.
            try {
                supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
                supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
            } catch (SupportBundleServiceException e) {
                alerter.error(e);
            }

            alerter.eventError(EventConstants.SOURCE.SUPPORT, new SupportBundleCreateFailedEvent(t));

            // The original throwable becomes the cause; the finally block releases the lock and
            // deletes the attachment before the caller sees the exception.
            throw new SupportServiceException(t);
        } finally {
            // Runs on every path, including the early returns for an already generated bundle and
            // for a skipped lock failure.
            lockService.unlock(lock);
            operationService.unregister(operation);
            // The attachment file is consumed by every run, whether it succeeds, fails or is
            // skipped, so callers cannot reuse it after run returns.
            FileUtils.deleteQuietly(request.getAttachment());
        }
    }

    /**
     * Writes the whole archive and returns it, or returns null when the operation was stopped. Any
     * throwable, including the IOException from assertNotStopped, lands in one catch that deletes
     * the partial file, so no half-written ZIP stays in the folder.
     */
    private File generateContent(SupportBundle sb,
                                 File targetDir,
                                 @N File attachment, @N String attachmentName,
                                 Operation operation,
                                 DateTime startDate,
                                 DateTime endDate,
                                 String timezoneId) throws SupportServiceException {

        File resultFile = null;

        try {
            // Null, missing or unwritable directories are rejected before anything is written.
            if (targetDir == null || !targetDir.exists() || !targetDir.canWrite()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.wrong.dir", targetDir));
            }

            // Refuses to start when usable space is below ConversionUtils.toBytes(50). Space is
            // checked only here, before writing; a write error later goes through the catch below
            // like any other failure.
            if (targetDir.getUsableSpace() < ConversionUtils.toBytes(50)) {
                throw new SupportServiceException(Lang.get("services.support.bundle.free.space", 50L));
            }

            alerter.l7info(Options.prefixedBy(sb), "services.support.bundle.creating",
                    sb.getLogCollectionTarget(),
                    sb.getDatabaseCollectionTarget(),
                    sb.getSubsystemCollectionTarget(),
                    sb.getSystemInfoCollectionTarget(),
                    sb.getRepositoryMetadataCollectionTarget(),
                    startDate,
                    endDate,
                    timezoneId
            );

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The name is the current time rendered in the English timestamp format. After ".zip"
            // is appended, renderFilename runs with "-" as its replacement argument.
            String fileName = Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat4En()));
            String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");

            resultFile = new File(targetDir, fullFileName);

            // CREATE together with TRUNCATE_EXISTING means an existing file of the same name is
            // overwritten rather than rejected.
            try (FileChannel fileChannel = FileChannel.open(resultFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

                 // buffered
                 ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)))) {

                // The archive comment carries the product name taken from VersionService.
                zos.setComment(Lang.get("services.support.bundle.zip.description", VersionService.getProductVersion().getProductName()));

                // at the beginning
                addMetadataToBundle(sb, zos);

                // subsystem support data
                if (sb.getSubsystemCollectionTarget() != SupportBundle.SUBSYSTEM_COLLECTION_TARGET.NONE) {
                    // Licensing, events and task executor data are written as one group when the
                    // subsystem target is not NONE.
                    addSubsystemSupportDataToBundle(sb, zos, sb.getSubsystemCollectionTarget());
                }

                // system info
                if (sb.getSystemInfoCollectionTarget() != SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.NONE && AuthenticationInfoService.isCurrentUserMasterTenant()) {
                    // System info and the thread dump are written only when the system info target
                    // is not NONE and the current user belongs to the master tenant. Bundles made
                    // by other tenants omit both without any warning.
                    addSystemInfoToBundle(sb, zos);
                    // Unlike addSystemInfoToBundle, the thread dump swallows its own errors, so it
                    // cannot fail the bundle.
                    addThreadDumpToBundle(zos);
                }

                // client info
                addApiClientInfoToBundle(sb.getApiClientInfo(), zos);

                // logs
                if (sb.getLogCollectionTarget() != SupportBundle.LOG_COLLECTION_TARGET.NONE) {
                    // Only the log section receives the date range and timezone; every other
                    // section collects its data without a time filter.
                    addLogsToBundle(zos, sb.getLogCollectionTarget(), operation, startDate, endDate, timezoneId);
                }

                // repository metadata
                if (sb.getRepositoryMetadataCollectionTarget() != SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.NONE) {
                    addRepositoryMetadataToBundle(zos, sb.getRepositoryMetadataCollectionTarget(), operation);
                }

                // db files
                if (sb.getDatabaseCollectionTarget() != SupportBundle.DATABASE_COLLECTION_TARGET.NONE) {
                    addDatabasesToBundle(zos, sb.getDatabaseCollectionTarget(), operation);
                }

                // webui attachment
                if (attachment != null && attachment.exists()) {
                    // Copied under FOLDER_ATTACHMENTS under the caller-supplied attachmentName;
                    // run deletes the source file afterwards.
                    ZipUtils.addFileToZip(zos, attachment, SupportBundleConstants.FOLDER_ATTACHMENTS, attachmentName, operation, true);
                }

                // Writes the zip's central directory so that the archive is complete before
                // resultFile is returned.
                zos.finish();
            }

            return resultFile;
        } catch (Throwable t) {
            // resultFile is assigned before the channel opens, so a failure at any later point
            // removes whatever was already written.
            if (resultFile != null) {
                FileUtils.deleteQuietly(resultFile);
            }

            // A stop is told apart from a real failure by the operation's flag, not by the
            // exception type, so any throwable after a stop yields null.
            if (operation.isStopped()) {
                return null;
            }
            throw new SupportServiceException(t);
        }
    }

    /**
     * Writes the three subsystem sections in a fixed order: licensing, then events, then task
     * executor.
     */
    private void addSubsystemSupportDataToBundle(SupportBundle sb, ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        addLicensingSupportData(zos, target);
        addEventSupportData(zos, target);
        addTaskExecutorSupportData(zos, target);
    }

    /**
     * CURRENT_TENANT collects in the caller's own context. ALL_TENANTS runs the collector as
     * system inside each enabled local tenant, master included, giving one events entry per
     * tenant. generateContent filters out NONE before calling; any other value throws
     * FeatureNotSupportedException.
     */
    private void addEventSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        switch (target) {
            case CURRENT_TENANT: {
                addEventSupportData(zos, multitenancyInfoService.getTenantInfo().getIdentifier());
                break;
            }
            case ALL_TENANTS: {
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    // The closure switches to system rights in tenant ti, so collectSupportData
                    // runs in that tenant's context. The closure returns null because the entry is
                    // already written inside it.
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            addEventSupportData(zos, ti.getIdentifier());
                            return null;
                        }
                    }.runAsSystemNoException(ti.getIdentifier());
                }
                break;
            }
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }
    }

    /**
     * The entry path is FOLDER_STATE/FOLDER_EVENTS/ plus a name that MessageFormat builds from
     * FILE_EVENT_INFO and the tenant id. An EventServiceException becomes an IOException so that
     * it aborts the bundle, while finally still closes the entry and only reports a closeEntry
     * failure.
     */
    private void addEventSupportData(ZipOutputStream zos, String tid) throws IOException {
        String fileName = MessageFormat.format(SupportBundleConstants.FILE_EVENT_INFO, tid);

        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FOLDER_EVENTS + "/" + fileName));

        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {
            EventSupportData supportData;

            supportData = eventMaintenanceService.collectSupportData();

            // The JSON goes through a JsonWriter directly onto zos, inside the entry opened above;
            // the PrintStream is only flushed in finally.
            JsonWriter writer = SerializationUtils.createJsonWriter(zos);
            gson.toJson(supportData, EventSupportData.class, writer);
            writer.flush();
        } catch (EventServiceException e) {
            throw new IOException(e);
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Writes one entry, FILE_TASK_EXECUTOR_INFO under FOLDER_STATE, for the whole process rather
     * than per tenant. Any Exception from collecting or serializing is wrapped in an IOException,
     * so a failure here aborts the bundle.
     */
    private void addTaskExecutorSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        String fileName = SupportBundleConstants.FILE_TASK_EXECUTOR_INFO;

        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + fileName));

        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {
            TaskExecutorSupportData supportData;

            supportData = taskExecutorService.collectSupportData();

            JsonWriter writer = SerializationUtils.createJsonWriter(zos);
            gson.toJson(supportData, TaskExecutorSupportData.class, writer);
            writer.flush();
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Writes every tenant's licensing data into a single entry at
     * LicensingInfoMetadata.TARGET_FILE: a tenant note, then a header block and JSON per tenant.
     * Only CURRENT_TENANT ends with a blank line and a closing separator. An unsupported target
     * still passes through finally, which closes the entry before FeatureNotSupportedException
     * propagates.
     */
    private void addLicensingSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        zos.putNextEntry(new ZipEntry(LicensingInfoMetadata.TARGET_FILE));

        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {
            String sep = Lang.get("services.support.bundle.section0");
            osw.println(Lang.get("services.support.bundle.tenant.note"));

            switch (target) {
                case CURRENT_TENANT: {
                    writeLicenseSupportDataForTenant(zos, osw, sep, multitenancyInfoService.getTenantInfo());
                    osw.println();
                    osw.println(sep);
                    break;
                }
                case ALL_TENANTS: {
                    // Iterates enabled local tenants including the master, giving one
                    // header-plus-JSON block each inside the same entry.
                    Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                    for (TenantInfo ti : tenants.values()) {
                        writeLicenseSupportDataForTenant(zos, osw, sep, ti);
                    }

                    break;
                }

                default:
                    throw new FeatureNotSupportedException("unsupported target: " + target);
            }
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Fetches licensing support data as system in tenant ti. It then prints a CRLF header: two
     * blank lines, the separator, the localized tenant name and identifier, the separator again,
     * and a blank line. The header goes through osw and the JSON goes to zos directly, so both
     * land in the entry opened by the caller.
     */
    private void writeLicenseSupportDataForTenant(ZipOutputStream zos, PrintStream osw, String sep, TenantInfo ti) throws IOException {
        SupportData supportData = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) licensingService.getSupportData();
            }
        }.runAsSystemNoException(ti.getIdentifier());

        osw.println("\r\n\r\n" + sep + "\r\n" +
                Lang.get("services.support.bundle.tenant", ti.getName(), ti.getIdentifier()) + "\r\n" +
                sep + "\r\n");

        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(supportData, SupportData.class, writer);
        writer.flush();
    }

    /**
     * metadata.txt is the first entry. globalFromEmail is an empty string when the email settings
     * are not valid, automatic is true only for CALL_HOME_SCHEDULED and USER_SCHEDULED targets,
     * and maintenanceIsValid is the negation of isMaintenanceHasEnded. With no finally here, a
     * failure propagates and fails the whole bundle.
     */
    private void addMetadataToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();

        EmailSettings settings = emailService.getConfiguration();

        SupportBundleMetadata metadata = new SupportBundleMetadata().
                setUuid(sb.getUuid()).
                setName(sb.getName()).
                setBackEmail(sb.getBackEmail()).
                setGlobalFromEmail(settings.isValid() ? settings.getFrom() : "").
                setDescription(sb.getDescription()).
                setVersion(BUNDLE_FORMAT_VERSION).
                setProductVersion(toSupportBundleVersion(BrandingResolver.getApplicationProductVersion())).
                setMultitenancyEnabled(VersionService.isMultitenantMode()).
                setCreated(DatetimeUtils.getCurrentDatetime()).
                setLicenseSerial(licensingService.getLicenseSerial()).
                setAutomatic(SupportBundle.TARGET.CALL_HOME_SCHEDULED.equals(sb.getTarget()) || SupportBundle.TARGET.USER_SCHEDULED.equals(sb.getTarget())).
                setDeploymentUuid(deploymentUuid).
                setMaintenanceIsValid(!licensingService.isMaintenanceHasEnded());

        // A fixed name at the archive root, unlike the state entries, which sit under
        // FOLDER_STATE.
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(metadata, SupportBundleMetadata.class, writer);
        writer.flush();

        zos.closeEntry();
    }

    /**
     * Builds one plain-text entry with sections between localized separators: environment, Java
     * properties, disks, network, JVM memory, OS and CPU, then native command output. The
     * disk-folder and CPU subsections report their own errors and carry on. An exception anywhere
     * else propagates and fails the bundle.
     */
    private void addSystemInfoToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_SYSTEM_INFO));

        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {

            String sep = Lang.get("services.support.bundle.section0");
            osw.println(sep);

            osw.println(Lang.get("services.support.bundle.section1"));
            osw.println(sep);

            // Every variable keeps its name; only values under a sensitive key, or key=value
            // fragments inside values, are replaced by the redacted marker.
            Map<Object, Object> redactedEnv = redactSensitiveValues(System.getenv());
            osw.println(new SerializationUtils.PrettyPrintingMap(redactedEnv));

            osw.println();

            // Excluded keys are removed before redaction. toMap collects into a map with no
            // defined order, so properties are not listed sorted.
            Map<Object, Object> filteredSystemPropertiesMap = System.getProperties().
                    entrySet().
                    stream().
                    filter(p -> !BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER.contains(String.valueOf(p.getKey()))).
                    collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section2"));
            osw.println(sep);

            Map<Object, Object> redactedProps = redactSensitiveValues(filteredSystemPropertiesMap);
            osw.println(new SerializationUtils.PrettyPrintingMap(redactedProps));

            osw.println();

            // Disk
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3"));
            osw.println(sep);

            // Sizes are whole megabytes with the remainder cut off: 53,687,091,200 bytes /
            // 1,048,576 = 51,200 MB.
            for (File root : File.listRoots()) {
                osw.println(
                        "[" + root.getAbsolutePath() + "]: " +
                                "total " + root.getTotalSpace() / (1024 * 1024) + " MB, " +
                                "usable " + root.getUsableSpace() / (1024 * 1024) + " MB"
                );
            }

            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3.note"));

            try {
                // userdata resolves against the process working directory. A missing folder just
                // omits the line, and an error reading its file store is reported without ending
                // the section.
                File productFolder = new File("userdata");
                if (productFolder.exists()) {
                    FileStore store = Files.getFileStore(productFolder.toPath());
                    osw.println(
                            "[" + productFolder.getAbsolutePath() + "]: " +
                                    "free " + store.getTotalSpace() / (1024 * 1024) + " MB, " +
                                    "usable " + store.getUsableSpace() / (1024 * 1024) + " MB"
                    );
                }
            } catch (Throwable t) {
                alerter.error(t);
            }

            osw.println();

            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section4"));
            osw.println(sep);

            osw.println(Lang.get("services.support.bundle.hostname", NetUtils.getHostname()));
            // Each interface is wrapped by NetworkInterfaceDecorator, and StringUtils.join prints
            // the string forms of the wrappers one per CRLF line.
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            List<SerializationUtils.NetworkInterfaceDecorator> nics = new ArrayList<>();
            while (netInterfaces.hasMoreElements()) {
                nics.add(SerializationUtils.NetworkInterfaceDecorator.decorate(netInterfaces.nextElement()));
            }

            osw.println(StringUtils.join(nics.toArray(), "\r\n"));

            osw.println();

            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section5"));
            osw.println(sep);

            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();

            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            osw.println("JVM uptime: " + RenderingUtils.prettyMilliseconds(runtimeMxBean.getUptime()));
            osw.println("MemoryMXBean: Heap: " + mem.getHeapMemoryUsage().toString());
            osw.println("MemoryMXBean: Non-heap: " + mem.getNonHeapMemoryUsage().toString());

            Runtime runtime = Runtime.getRuntime();
            // totalMemory is the heap currently committed, freeMemory the unused part of it, and
            // maxMemory the ceiling the JVM may grow to.
            osw.println("Runtime: total memory: " + RenderingUtils.prettyBytes(runtime.totalMemory()) +
                    ", free memory: " + RenderingUtils.prettyBytes(runtime.freeMemory()) +
                    ", max memory: " + RenderingUtils.prettyBytes(runtime.maxMemory())
            );

            osw.println();

            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section6"));
            osw.println(sep);

            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            osw.println("Name: " + OsUtils.getOsName() + " " + os.getArch() + " " + os.getVersion());
            osw.println("Processors available to JVM (mind Intel HT): " + os.getAvailableProcessors());
            // getSystemLoadAverage returns a negative value on platforms that cannot supply one,
            // and that value is printed as is.
            osw.println("System load average: " + os.getSystemLoadAverage());

            try {
                // CPU load, CPU time, physical memory and swap figures exist only when the
                // platform bean implements the com.sun.management extension. Otherwise these lines
                // are skipped, and errors while reading them are reported and ignored.
                if (os instanceof com.sun.management.OperatingSystemMXBean os1) {
                    osw.println("System CPU load: " + os1.getSystemCpuLoad());
                    osw.println("Process CPU load: " + os1.getProcessCpuLoad());
                    osw.println("Process CPU time: " + RenderingUtils.prettyMilliseconds(os1.getProcessCpuTime() / TO_MILLIS));

                    osw.println("Memory: total available (depends on x32/x64 process): " + RenderingUtils.prettyBytes(os1.getTotalPhysicalMemorySize()) +
                            ", free: " + RenderingUtils.prettyBytes(os1.getFreePhysicalMemorySize()) +
                            ", committed virtual (amount of virtual memory that is guaranteed to be available to the running process): " + RenderingUtils.prettyBytes(os1.getCommittedVirtualMemorySize())
                    );
                    osw.println("Swap total: " + RenderingUtils.prettyBytes(os1.getTotalSwapSpaceSize()) + ", swap free: " + RenderingUtils.prettyBytes(os1.getFreeSwapSpaceSize()));
                }
            } catch (Throwable t) {
                alerter.error(t);
            }

            osw.println();

            // OS properties
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section7"));
            osw.println(sep);

            // Any system not detected as Windows gets the Linux command set. How a failing command
            // shows up depends on which dumpTo variant runs it.
            if (OsUtils.isWindows()) {
                dumpWindowsProperties(osw);
            } else {
                dumpLinuxProperties(osw);
            }

            osw.println();
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Runs a fixed list of native commands, each labelled with a ">command: " prefix. Commands run
     * without a timeout vanish from the report on failure. Those run with
     * NATIVE_COMMAND_TIMEOUT_MS print a placeholder instead, so a reader can tell they were
     * attempted.
     */
    private static void dumpLinuxProperties(PrintStream osw) {
        dumpTo(osw, ">uname -a: ", "uname -a");
        dumpTo(osw, ">uname -m: ", "uname -m");
        dumpTo(osw, ">lsb_release -a: ", "lsb_release -a");
        dumpTo(osw, ">cat /proc/meminfo: ", "cat /proc/meminfo");
        dumpTo(osw, ">cat /proc/cpuinfo: ", "cat /proc/cpuinfo");
        dumpTo(osw, ">ulimit -a: ", "ulimit -a");
        dumpMounts(osw, ">cat /proc/mounts: ", "cat /proc/mounts");

        // storage: block device tree and filesystems
        dumpTo(osw, ">lsblk: ", "lsblk -o NAME,KNAME,FSTYPE,SIZE,MOUNTPOINT,ROTA,DISC-GRAN,DISC-MAX");
        // df and the storage commands after it use the timeout variant, so their prefix line
        // always appears.
        dumpTo(osw, ">df -hT: ", "df -hT", NATIVE_COMMAND_TIMEOUT_MS);
        // blkid reads raw device headers - may fail for an unprivileged process, the timeout bounds the wait
        dumpTo(osw, ">blkid: ", "blkid", NATIVE_COMMAND_TIMEOUT_MS);

        // LVM2 device info
        dumpTo(osw, ">pvs: ", "pvs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">vgs: ", "vgs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">lvs: ", "lvs", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">dmsetup ls --tree: ", "dmsetup ls --tree", NATIVE_COMMAND_TIMEOUT_MS);

        // current resource state (memory, processes, load)
        dumpTo(osw, ">free -h: ", "free -h");
        // Sorted by descending resident memory, so the largest consumers come first.
        dumpTo(osw, ">ps: ", "ps -eo pid,ppid,user,%cpu,%mem,rss,etime,stat,comm --sort=-rss");
        dumpTo(osw, ">cat /proc/loadavg: ", "cat /proc/loadavg");

        // time sync, network config, resolver, connections
        dumpTo(osw, ">timedatectl: ", "timedatectl", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">ip addr: ", "ip addr", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">ip route: ", "ip route", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">cat /etc/resolv.conf: ", "cat /etc/resolv.conf");
        // Called through the three-argument form, so a failure drops this line entirely.
        dumpTo(osw, ">ss -ape: ", "ss -ape");

        // scheduled jobs (timers), failed units
        dumpTo(osw, ">systemctl list-timers: ", "systemctl list-timers --all --no-pager", NATIVE_COMMAND_TIMEOUT_MS);
        dumpTo(osw, ">systemctl --failed: ", "systemctl list-units --state=failed --no-pager", NATIVE_COMMAND_TIMEOUT_MS);

        // kernel ring buffer
        dumpTo(osw, ">dmesg -T: ", "dmesg -T", NATIVE_COMMAND_TIMEOUT_MS);
    }

    /**
     * On Windows only the version string is collected.
     */
    private static void dumpWindowsProperties(PrintStream osw) {
        dumpTo(osw, ">ver: ", "cmd /c ver");
    }

    /**
     * Any Throwable, such as a missing command, is swallowed and nothing is printed, not even the
     * prefix.
     */
    private static void dumpTo(PrintStream osw, String prefix, String command) {
        try {
            osw.println(prefix + OsUtils.execReadToString(command, true));
        } catch (Throwable ignore) {
        }
    }

    // unlike dumpTo(...) above the prefix is always printed, so a failed or timed out command is not silently omitted
    private static void dumpTo(PrintStream osw, String prefix, String command, long timeoutMs) {
        // timeoutMs is passed through to execReadToString; any throwable is shown as the
        // placeholder after the same prefix.
        try {
            osw.println(prefix + OsUtils.execReadToString(command, true, timeoutMs));
        } catch (Throwable t) {
            osw.println(prefix + "<no output (command failed or timed out)>");
        }
    }

    // /proc/mounts prints mount options verbatim and some entries may carry credentials there
    private static void dumpMounts(PrintStream osw, String prefix, String command) {
        // Redaction keeps each option name and replaces its value up to the next comma or
        // whitespace. For example, "//host/share /mnt cifs rw,username=svc,password=abc 0 0"
        // becomes "... rw,username=<redacted>,password=<redacted> 0 0". Failures are swallowed, as
        // in the three-argument dumpTo.
        try {
            String output = OsUtils.execReadToString(command, true);
            if (output != null) {
                output = MOUNT_SECRET_PATTERN.matcher(output).replaceAll("$1=" + REDACTED);
            }
            osw.println(prefix + output);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Lower-cases the key and removes '-', '_' and '.', then looks for any SENSITIVE_KEY_TOKENS
     * entry as a substring. DB_PASSWORD becomes dbpassword and matches password; API-KEY becomes
     * apikey. Only the exact names pwd and oldpwd are exempt, so PWD_FILE, which normalizes to
     * pwdfile, still counts. A null key normalizes to "" and is not sensitive.
     */
    private static boolean isSensitiveKey(String key) {
        String normalized = key == null ? "" : key.toLowerCase().replaceAll("[-_.]", "");
        // PWD and OLDPWD are the shell's working directory variables, not secrets
        if (normalized.equals("pwd") || normalized.equals("oldpwd")) {
            return false;
        }
        for (String token : SENSITIVE_KEY_TOKENS) {
            if (normalized.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new insertion-ordered map and only reads the source. A sensitive key replaces the
     * whole value; otherwise the value's string form is scanned for key=value secrets, with the
     * key kept in its original case. "-Dapp.password=abc -Dx=1" becomes "-Dapp.password=<redacted>
     * -Dx=1", and token="a b" becomes token=<redacted>. Every non-null value ends up a String;
     * null stays null.
     */
    private static Map<Object, Object> redactSensitiveValues(Map<?, ?> source) {
        Map<Object, Object> result = new LinkedHashMap<>();

        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();

            // String.valueOf turns a null key into the text "null", which matches no token.
            if (isSensitiveKey(String.valueOf(key))) {
                value = REDACTED;
            } else if (value != null) {
                value = VALUE_SECRET_PATTERN.matcher(String.valueOf(value)).replaceAll("$1=" + REDACTED);
            }

            result.put(key, value);
        }

        return result;
    }

    /**
     * Errors anywhere, including opening the entry, are reported and swallowed, so a failed thread
     * dump never fails the bundle.
     */
    private void addThreadDumpToBundle(ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_THREAD_DUMP));

            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                ThreadUtils.dumpStack(osw, "com.product", RenderingUtils::prettyDuration,
                        RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat9()));
            } finally {
                osw.flush();

                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Always written, whatever the collection targets. PrintStream.print(null) writes the text
     * "null", so a bundle without client info still gets this entry with that content. Errors are
     * reported and swallowed.
     */
    private void addApiClientInfoToBundle(@N String apiClientInfo, ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_API_CLIENT_INFO));

            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                osw.print(apiClientInfo);
            } finally {
                osw.flush();

                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * CURRENT_TENANT exports only the caller's tenant. ALL_TENANTS does nothing unless
     * multitenancy is on and the caller is the master tenant. It then exports tenant "0" first and
     * afterwards each tenant from getTenants(), rather than from
     * getEnabledLocalTenantsWithMaster() as the other sections do.
     */
    private void addDatabasesToBundle(ZipOutputStream zos, SupportBundle.DATABASE_COLLECTION_TARGET target, Operation operation) throws IOException {
        switch (target) {
            case CURRENT_TENANT: {
                addDatabase(multitenancyInfoService.getTenantInfo().getIdentifier(), zos, operation);
                break;
            }
            case ALL_TENANTS: {
                // only for the master tenant in multitenancy mode
                if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
                    return;
                }

                addDatabase("0", zos, operation);
                for (TenantInfo ti : multitenancyInfoService.getTenants().values()) {
                    addDatabase(ti.getIdentifier(), zos, operation);
                }
                break;
            }

            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }
    }

    /**
     * Adds one tenant's database under FOLDER_DATABASES/<tid>/db; the flag passed to
     * getConfigurationFor is true only for tenant "0". An IOException in the embedded copy, or any
     * Exception in the external export, does not abort the bundle; the stack trace is stored as
     * FILE_DB_ERROR instead. A failure writing that error entry, or deleting the dump folder,
     * propagates.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void addDatabase(String tid, ZipOutputStream zos, Operation operation) throws IOException {
        DatabaseConfiguration masterConfiguration = databaseManagementService.getConfigurationFor(tid, tid.equals("0"));
        // Both branches write under this folder, so a tenant's database files and any error file
        // sit together.
        String pathInZip = SupportBundleConstants.FOLDER_DATABASES + "/" + tid + "/db";
        if (masterConfiguration.isEmbedded()) {
            File dbFile = masterConfiguration.getH2DatabaseFile();
            // A missing primary H2 file falls back to the alternative file. If that is missing
            // too, only a warning is logged and nothing is added for the tenant.
            if (!dbFile.exists()) {
                alerter.l7warn("services.support.bundle.no.default.h2.db", tid); // fall back to the alternative file
                dbFile = masterConfiguration.getH2AlternativeDatabaseFile();
            }

            if (dbFile.exists()) {
                try {
                    ZipUtils.addFileToZip(zos, dbFile, pathInZip, null, operation, true);
                } catch (IOException io) {
                    alerter.error(io);
                    String errorMessage = ExceptionUtils.getStackTrace(io);
                    // If writing this error text also fails, that IOException propagates and fails
                    // the bundle.
                    ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
                }
            } else {
                alerter.l7warn("services.support.bundle.no.h2.db", tid);
            }
        } else {
            // This is a folder relative to the working directory, unique to this export, so
            // concurrent exports never share it. It is emptied if it already exists, so a dump
            // never carries leftover files, and it is deleted afterwards in finally.
            String path = "externaldbdump-" + UUID.randomUUID();
            // The same relative path string is handed to exportDatabase and reopened below, so
            // both resolve it against the working directory.
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            } else {
                FileUtils.cleanDirectory(folder);
            }

            try {
                externalDatabaseService.exportDatabase(path, tid);

                File filesDir = new File(path);
                if (filesDir.exists() && filesDir.isDirectory() && filesDir.canRead()) {
                    // Every file under the dump folder is collected recursively; an export that
                    // produced no files adds nothing.
                    Collection<File> files = FileUtils.listFiles(filesDir, null, true);
                    if (!files.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, files, pathInZip, operation, true, false);
                    }
                }
            } catch (Exception ex) {
                alerter.error(ex);
                String errorMessage = ExceptionUtils.getStackTrace(ex);
                ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
            } finally {
                // deleteDirectory throws when it cannot delete, and that IOException leaves the
                // method even after a successful export.
                FileUtils.deleteDirectory(folder);
            }
        }
    }

    /**
     * For each tenant the order is transporter logs, then realtime replication logs, then, after a
     * stop check, the product log directory. ALL_TENANTS is skipped without a warning outside
     * multitenant master mode. CURRENT_TENANT uses the tenant's own log path and does not skip
     * assigned transporters; ALL_TENANTS uses the log root and sets skipAssignedTransporters for
     * every tenant.
     */
    private void addLogsToBundle(ZipOutputStream zos, SupportBundle.LOG_COLLECTION_TARGET target, Operation operation, DateTime startDate, DateTime endDate, String timezoneId) throws IOException {
        // all tenants only for the master tenant in multitenancy mode
        if (target == SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS &&
                (!MultitenancyInfoService.isMultitenancyModeEnabled() ||
                        !MultitenancyInfoService.isMasterTenant())) {
            return;
        }

        String path;
        switch (target) {
            case CURRENT_TENANT: {
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                path = LoggingServiceImpl.getTenantLogPath(currentTenantIdentifier);
                addTransporterLogs(zos, currentTenantIdentifier, operation, startDate, endDate, timezoneId, false);
                addRealtimeReplicationLogs(zos, currentTenantIdentifier, operation);
                break;
            }
            case ALL_TENANTS: {
                path = LoggingServiceImpl.getLogPath();
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    addTransporterLogs(zos, ti.getIdentifier(), operation, startDate, endDate, timezoneId, true);
                    addRealtimeReplicationLogs(zos, ti.getIdentifier(), operation);
                }
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported target: " + target);
            }
        }

        // A stop raises IOException("stopped") here, ending generation before any product log is
        // copied.
        assertNotStopped(operation);

        addProductLogs(zos, operation, path, target, startDate, endDate);
    }

    /**
     * With ALL_TENANTS only the immediate subdirectories of the log root are scanned, each on its
     * own, so files lying directly in the root are not included. Without dates each directory is
     * listed recursively. When either date is set, only its direct children accepted by
     * ModifiedDateFileFilter are taken.
     */
    private void addProductLogs(ZipOutputStream zos, Operation operation, String path, SupportBundle.LOG_COLLECTION_TARGET target, DateTime startDate, DateTime endDate) throws IOException {
        File logsDir = new File(path);
        if (target.equals(SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS)) {
            File folder = new File(path);
            // listFiles returns null when the path is not a readable directory, which ends the
            // method with nothing added.
            File[] childFolders = folder.listFiles((File dir, String name) -> new File(dir, name).isDirectory());
            if (childFolders == null) {
                return;
            }
            for (File childFolder : childFolders) {
                if (childFolder.exists() && childFolder.isDirectory() && childFolder.canRead()) {
                    Collection<File> log;
                    if (startDate == null && endDate == null) {
                        log = FileUtils.listFiles(childFolder, null, true);
                    } else {
                        ModifiedDateFileFilter filter = new ModifiedDateFileFilter(startDate, endDate);
                        log = Arrays.asList(childFolder.listFiles(filter));
                    }

                    if (!log.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, log, null, operation, true, false);
                    }
                }
            }
        } else if (logsDir.exists() && logsDir.isDirectory() && logsDir.canRead()) {
            Collection<File> logs;
            if (startDate == null && endDate == null) {
                logs = FileUtils.listFiles(logsDir, null, true);
            } else {
                ModifiedDateFileFilter filter = new ModifiedDateFileFilter(startDate, endDate);
                logs = Arrays.asList(logsDir.listFiles(filter));
            }

            if (!logs.isEmpty()) {
                ZipUtils.addFilesToZip(zos, logs, null, operation, true, false);
            }
        }
    }

    /**
     * Start and end are converted to unix times in timezoneId, and a null date stays null in the
     * request. Collection runs as system in tenant tid with parallel collection switched on. Every
     * file added to the list is deleted in finally, whether or not zipping succeeded. Missing or
     * empty files are left out, each with a warning naming its transporter.
     */
    private void addTransporterLogs(ZipOutputStream zos, String tid, Operation operation, DateTime startDate, DateTime endDate, String timezoneId, boolean skipAssignedTransporters) throws IOException {
        alerter.l7info("services.support.bundle.request.transporter.logs", tid, startDate, endDate, timezoneId);

        // limits the collected logs to the requested date range
        Long startDateUnixTime = startDate != null ? DatetimeUtils.unixTime(startDate, timezoneId) : null;
        Long endDateUnixTime = endDate != null ? DatetimeUtils.unixTime(endDate, timezoneId) : null;

        CollectTransporterFilesResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(operation.getProgressListener())
                        .setRunParallelCollection(true)
                        .setStartDateUnixTime(startDateUnixTime)
                        .setEndDateUnixTime(endDateUnixTime)
                        .setSkipAssignedTransporters(skipAssignedTransporters);
                return (T) transporterService.collectTransporterLogs(request);
            }
        }.runAsSystemNoException(tid);

        // A null response, a null file array and an empty array all count as no logs for the
        // tenant and produce only a warning.
        if ((response == null) || (response.getCollectedFiles() == null) || (response.getCollectedFiles().length == 0)) {
            alerter.l7warn("services.support.bundle.no.logs", tid);
            return;
        }

        CollectTransporterFilesResponse.CollectedFileHolder[] logHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(logHolders.length);

        // Checked after collection and before zipping, so a stop leaves the method before the
        // copy-and-delete loop runs.
        assertNotStopped(operation);

        try {
            for (CollectTransporterFilesResponse.CollectedFileHolder logHolder : logHolders) {
                // A length of zero or less also covers files that do not exist, since File.length
                // returns 0 for them.
                if ((logHolder.getFile() == null) || (logHolder.getFile().length() <= 0)) {
                    alerter.l7warn("services.support.bundle.no.transporter.logs", tid, logHolder.getTransporterName());
                } else {
                    files.add(logHolder.getFile());
                }
            }
            // Transporter logs from every tenant share the transporterLogs folder inside the zip.
            ZipUtils.addFilesToZip(zos, files, "transporterLogs", operation, true, false);
        } finally {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Follows the same flow as addTransporterLogs, without a date range, but the stop check comes
     * before the empty-response check. Files go to realtimeReplicationLogs, and the empty-file
     * warning reuses the transporter message key with the host as its argument.
     */
    private void addRealtimeReplicationLogs(ZipOutputStream zos, String tid, Operation operation) throws IOException {
        CollectLogResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectLogRequest request = new CollectLogRequest(operation.getProgressListener());
                return (T) realtimeReplicationLogsService.run(request);
            }
        }.runAsSystemNoException(tid);

        assertNotStopped(operation);

        if ((response == null) || (response.getCollectedFiles() == null) || (response.getCollectedFiles().isEmpty())) {
            alerter.l7warn("services.support.bundle.no.logs", tid);
            return;
        }

        List<CollectLogResponse.CollectedFileHolder> logHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(logHolders.size());

        try {
            for (CollectLogResponse.CollectedFileHolder logHolder : logHolders) {
                if ((logHolder.getFile() == null) || (logHolder.getFile().length() <= 0L)) {
                    alerter.l7warn("services.support.bundle.no.transporter.logs", tid, logHolder.getHost());
                } else {
                    files.add(logHolder.getFile());
                }
            }

            ZipUtils.addFilesToZip(zos, files, "realtimeReplicationLogs", operation, true, false);
        } finally {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Uses the same tenant gate as addLogsToBundle. The stop check after the switch runs only once
     * all tenants are done; between tenants, stops are caught by the check inside
     * addTransporterRepositoryMetadata.
     */
    private void addRepositoryMetadataToBundle(ZipOutputStream zos, SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET target, Operation operation) throws IOException {
        // all tenants only for the master tenant in multitenancy mode
        if (target == SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.ALL_TENANTS &&
                (!MultitenancyInfoService.isMultitenancyModeEnabled() ||
                        !MultitenancyInfoService.isMasterTenant())) {
            return;
        }

        switch (target) {
            case CURRENT_TENANT: {
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                addTransporterRepositoryMetadata(zos, currentTenantIdentifier, operation);
                break;
            }
            case ALL_TENANTS: {
                Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : tenants.values()) {
                    addTransporterRepositoryMetadata(zos, ti.getIdentifier(), operation);
                }
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported target: " + target);
            }
        }

        assertNotStopped(operation);
    }

    /**
     * Collects repository metadata files as system in tenant tid and checks for a stop. It then
     * copies the non-empty files into repositoryMetadata and deletes every copied file in finally.
     * A null or empty response logs a warning and adds nothing.
     */
    private void addTransporterRepositoryMetadata(ZipOutputStream zos, String tid, Operation operation) throws IOException {
        CollectTransporterFilesResponse response = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(operation.getProgressListener());
                return (T) transporterService.collectTransporterRepositoryMetadata(request);
            }
        }.runAsSystemNoException(tid);

        assertNotStopped(operation);

        if ((response == null) || (response.getCollectedFiles() == null) || (response.getCollectedFiles().length == 0)) {
            alerter.l7warn("services.support.bundle.no.repository.metadata", tid);
            return;
        }

        CollectTransporterFilesResponse.CollectedFileHolder[] logHolders = response.getCollectedFiles();
        List<File> files = new ArrayList<>(logHolders.length);

        try {
            for (CollectTransporterFilesResponse.CollectedFileHolder logHolder : logHolders) {
                if ((logHolder.getFile() == null) || (logHolder.getFile().length() <= 0)) {
                    alerter.l7warn("services.support.bundle.no.transporter.repository.metadata", tid, logHolder.getTransporterName());
                } else {
                    files.add(logHolder.getFile());
                }
            }
            ZipUtils.addFilesToZip(zos, files, "repositoryMetadata", operation, true, false);
        } finally {
            for (File f : files) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /**
     * Copies thirteen values positionally into SupportBundleProductVersion. The argument order
     * must match its constructor, because a swap between arguments of the same type would still
     * compile.
     */
    private SupportBundleProductVersion toSupportBundleVersion(ProductVersion productVersion) {
        return new SupportBundleProductVersion(productVersion.getWebsiteUrl(),
                productVersion.getSupportEmail(),
                productVersion.getSalesEmail(),
                productVersion.getProductUuid(),
                productVersion.getUpdateCheckUrl(),
                productVersion.getHelpCenterUrl(),
                productVersion.getCompany(),
                productVersion.getProductName(),
                productVersion.getVersion(),
                productVersion.getShortVersion(),
                productVersion.getBuild(),
                productVersion.getCopyright(),
                productVersion.getReleaseDate()
        );
    }

    /**
     * Turns a stop into IOException("stopped") so it unwinds through the helpers that declare
     * IOException. generateContent then recognizes the stop by operation.isStopped(), not by this
     * message.
     */
    private void assertNotStopped(Operation operation) throws IOException {
        if (operation.isStopped()) {
            throw new IOException("stopped");
        }
    }
}
