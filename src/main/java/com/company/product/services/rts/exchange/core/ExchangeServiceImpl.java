/*
 * Answers mail-database browsing, attachment download and recovery requests for an agent session
 * by running a pair of batch and PowerShell scripts on a Windows host. Each query builds an
 * ExchangeDto, picks a ScriptGroup by float type code and goes through the private execute. That
 * method claims the session's running-script flag, uploads the scripts with a request built from
 * the DTO, runs the batch script and passes the response to a handler, then removes the scripts
 * and clears the flag. Folder and item listing defers that cleanup so attachment files named in
 * the response can still be fetched from SMB_FOLDER. toDto splits a slash path at its single
 * ".edb/" segment into a database path and mailbox, folder and item names. Recovery only rewrites
 * request paths through the session's name resolver before passing the request on to
 * ExchangeRecoveryOperation.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CommonExchangeExtendedInfoMapping;
import com.company.product.api.plugin.features.olr.exchange.model.CommonExchangeMapping;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.data.ScriptGroup;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.exchange.core.operations.ExchangeRecoveryOperation;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Represents default implementation of {@link ExchangeService}
 */
@Service
public class ExchangeServiceImpl extends AbstractExchangeService implements ExchangeService {

    /**
     * Set by Spring through the setter below; recover hands the request to it once the request's
     * paths have been converted.
     */
    private ExchangeRecoveryOperation exchangeRecoveryOperation;

    /**
     * Matched case-insensitively in toDto; the path up to and including the database file name,
     * without the trailing slash, becomes the database path.
     */
    private static final String DATABASE_MASK = ".edb/";
    /**
     * Each .bat name pairs with the .ps1 of the same stem; a ScriptGroup joins them under one
     * relative scripting folder, and execute uploads both but runs only the .bat.
     */
    private static final String GET_ITEMS_BAT = "getitems.bat";
    private static final String GET_ITEMS_PS1 = "getitems.ps1";
    private static final String GET_FOLDERS_BAT = "getwkfolders.bat";
    private static final String GET_FOLDERS_PS1 = "getwkfolders.ps1";
    private static final String GET_MAILBOXES_BAT = "getmailboxes.bat";
    private static final String GET_MAILBOXES_PS1 = "getmailboxes.ps1";
    private static final String GET_TARGET_MAILBOXES_BAT = "gettargetmailboxes.bat";
    private static final String GET_TARGET_MAILBOXES_PS1 = "gettargetmailboxes.ps1";
    private static final String GET_DATABASE_BAT = "getdatabases.bat";
    private static final String GET_DATABASE_PS1 = "getdatabases.ps1";
    private static final String GET_ATTACHMENT_BAT = "getattachment.bat";
    private static final String GET_ATTACHMENT_PS1 = "getattachment.ps1";
    private static final String CLEAR_TEMP_RECOVERING_DATA_BAT = "clear-temp-recovering-data.bat";
    private static final String CLEAR_TEMP_RECOVERING_DATA_PS1 = "clear-temp-recovering-data.ps1";
    /**
     * Message formats for toDto: the first is used when no database segment is found, the second
     * when the segment occurs more than once.
     */
    private static final String MGS_INCORRECT_PATH_PATTERN = "Incorrect path %s";
    private static final String MGS_CANNOT_DETECT_ROOT_PATH = "Cannot detect root path for %s";

    /**
     * Number of entries createScriptGroups passes in; the constructor checks the built map against
     * it.
     */
    private static final int SCRIPT_GROUPS_SIZE = 9;

    /**
     * Keyed by float FlrConstants type codes that callers pass. Lookup relies on exact Float
     * equality, so a code must be written identically here and at the call site.
     */
    private final Map<Float, ScriptGroup> scriptGroups;

    public ExchangeServiceImpl() {
        scriptGroups = createScriptGroups();
        // If two FlrConstants type codes were equal, the later entry would replace the earlier one
        // and the map would hold fewer than nine entries, so this check fails construction with
        // IllegalArgumentException instead of silently dropping a script group.
        Assert.isTrue(scriptGroups.size() == SCRIPT_GROUPS_SIZE,
                "The script group type has been overwritten.");
    }

    @Autowired
    public void setExchangeRecoveryOperation(ExchangeRecoveryOperation exchangeRecoveryOperation) {
        this.exchangeRecoveryOperation = exchangeRecoveryOperation;
    }

    @Override
    public List<Folder> getDatabases(AgentSessionContext context) {
        // An empty DTO sends no database path, mailbox or folder; execute removes the scripts
        // before the data is returned.
        ExecuteScriptResponse response = execute(context, ExchangeDto.empty(), FlrConstants.TYPE_EXCHANGE_DATABASE, commonScripts);
        ScriptResponse<Folder> databases = processResponse(response, Folder.class);
        return databases.getData();
    }

    @Override
    public List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition) {
        return getMailboxes(context, path, searchCondition, FlrConstants.TYPE_EXCHANGE_MAILBOX);
    }

    @Override
    public List<Folder> getTargetMailboxes(AgentSessionContext context, String path) {
        return getMailboxes(context, path, null, FlrConstants.TYPE_EXCHANGE_TARGET_MAILBOX);
    }

    /**
     * Shared by the mailbox and target-mailbox queries, which differ only in type code and in
     * whether a search condition is sent; the path passes through convertPhysPath before it
     * becomes the DTO's database path.
     */
    private List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition, float type) {
        ExchangeDto criteria = new ExchangeDto();
        criteria.setEdbPath(convertPhysPath(path, context));
        criteria.setSearchCondition(searchCondition);
        ExecuteScriptResponse response = execute(context, criteria, type, commonScripts);
        ScriptResponse<Folder> res = processResponse(response, Folder.class);
        return res.getData();
    }

    private String convertPhysPath(String path, AgentSessionContext context) {
        // Null, empty and "/" come back unchanged, as does any path not starting with "/./" or any
        // path whose resolver is not a FilesystemObjectNameResolverImpl.
        if (path == null || path.isEmpty() || path.equals("/")) {
            return path;
        }
        FilesystemObjectNameResolver resolver = context.getVirtualMountSessionContext().getResolver();
        if (path.startsWith("/./") && resolver instanceof FilesystemObjectNameResolverImpl) {
            // The leading "/./" becomes a backslash device prefix. Example: "/./u1/p1/db/x.edb"
            // splits into the prefixed "u1" node, "p1", "db" and "x.edb", and the result is the
            // mount path returned for the first two nodes followed by "/db/x.edb".
            path = path.replaceFirst("/./", "\\\\\\\\.\\\\");
            String[] pathNodes = path.split("/");
            int len = pathNodes.length;
            // With two or fewer nodes no mount lookup is made, and the prefix-swapped path is
            // returned as it is.
            if (len > 2) {
                StringBuilder oldChain = new StringBuilder();
                oldChain.append(((FilesystemObjectNameResolverImpl) resolver).getMountPathByDeviceUuid(pathNodes[0], pathNodes[1]));
                for (int i = 2; i < len; i++) {
                    oldChain.append('/').append(pathNodes[i]);
                }
                return oldChain.toString();
            }
        }
        return path;
    }


    @Override
    public ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        return getFolderOrItemListDescriptor(FlrConstants.TYPE_EXCHANGE_FOLDER, context, criteria);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext, String path, Integer start, Integer limit, String searchCondition) {
        // Parses path with toDto, so it must hold exactly one ".edb/" segment; paging and search
        // values, null included, are copied onto the DTO unchanged.
        ExchangeDto exchangeDto = toDto(path);
        exchangeDto.setStart(start);
        exchangeDto.setLimit(limit);
        exchangeDto.setSearchCondition(searchCondition);
        return getItemListDescriptor(virtualMountSessionContext.getAgentSessionContext(), exchangeDto);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        // One path element means only a mailbox is named, so its folders are listed; any other
        // count lists folder or item content. Example: "D:/x.edb/box" lists the folders of box,
        // "D:/x.edb/box/Inbox" lists the items of Inbox.
        return criteria.getPaths().size() == 1 ?
                getFolderListDescriptor(context, criteria) : getFolderContent(context, criteria);
    }

    private ItemListDescriptor<? extends ExchangeItem> getFolderContent(AgentSessionContext context, ExchangeDto criteria) {
        return getFolderOrItemListDescriptor(FlrConstants.TYPE_EXCHANGE_ITEM, context, criteria);
    }

    private ItemListDescriptor<? extends ExchangeItem> getFolderOrItemListDescriptor(float type,
                                                                                     AgentSessionContext context,
                                                                                     ExchangeDto criteria) {
        // Scripts stay on the host here because the attachment files named in the response are
        // read from SMB_FOLDER afterwards; this method's own finally does the cleanup and frees
        // the flag.
        ExecuteScriptResponse response = executeButLeaveWindowsScripts(context, criteria, type, commonScripts);
        try {
            ScriptResponse<CommonExchangeMapping> res = processResponse(response, CommonExchangeMapping.class);
            // Attachment content is filled into the raw mappings before they are wrapped into
            // model objects below.
            initEmailAttachmentsContent(res.getData(), downloadFileContent(context, res.getFilenameList()));

            // The total comes from the script response, not from the list size, so it can exceed
            // the number of items returned when start and limit page the result.
            return new ItemListDescriptor<>(res.getData().stream()
                    .map(item -> {
                        // A mapping with no type fails the whole listing with BAD_REQUEST, though
                        // the finally still cleans up; types outside the listed cases become
                        // DefaultItem, and MAILBOX_AS_CONTACT builds a Contact with the flag set.
                        if (Objects.isNull(item.getType())) {
                            throw new CommonException(ExceptionCode.BAD_REQUEST, "Item type is \"null\"");
                        }
                        switch (item.getType()) {
                            case MAIL:
                                return new Email(item);
                            case CONTACT:
                                return new Contact(item);
                            case MAILBOX_AS_CONTACT:
                                return new Contact(item, true);
                            case APPOINTMENT:
                                return new Calendar(item);
                            case FOLDER:
                                return new Folder(item);
                            default:
                                return new DefaultItem(item);

                        }
                    })
                    .collect(Collectors.toList()), res.getTotalDataCount());
        } finally {
            // The scripts were left in place by executeButLeaveWindowsScripts, so remove them here.
            RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
            releaseRunningScript(context);
        }
    }

    private void initEmailAttachmentsContent(List<CommonExchangeMapping> data, Map<String, byte[]> fileContent) {
        // Mappings without info or without attachments are left untouched.
        data.forEach(m -> initEmailAttachmentContent(m, fileContent));
    }

    private void initEmailAttachmentContent(CommonExchangeMapping commonExchangeMapping, Map<String, byte[]> fileContent) {
        CommonExchangeExtendedInfoMapping commonExchangeMappingInfo = commonExchangeMapping.getInfo();
        if (commonExchangeMappingInfo != null) {
            EmailAttachment[] emailAttachments = commonExchangeMappingInfo.getAttachments();
            if (emailAttachments != null) {
                Arrays.stream(emailAttachments).forEach(a -> initAttachmentContent(a, fileContent));
            }
        }
    }

    private void initAttachmentContent(EmailAttachment emailAttachment, Map<String, byte[]> fileContent) {
        // Attachments whose content filename was not downloaded keep whatever content they already
        // had.
        byte[] content = fileContent.get(emailAttachment.getContentFilename());
        if (content != null) {
            emailAttachment.setContent(content);
        }
    }


    private Map<String, byte[]> downloadFileContent(AgentSessionContext context, List<String> filenameList) {
        HostInfo hostInfo = context.getHostInfo();
        // Skips null and blank names and fetches each remaining file from SMB_FOLDER on the
        // session host; an empty list gives an empty map, and a name listed twice makes
        // Collectors.toMap throw IllegalStateException.
        return filenameList.stream()
                .filter(f -> f != null && !f.trim().isEmpty())
                .collect(Collectors.toMap(f -> f, filename -> downloadFilename(hostInfo, filename)));
    }

    private byte[] downloadFilename(HostInfo hostInfo, String filename) {
        return RtsUtils.getWindowsFile(hostInfo, filename, SMB_FOLDER, alerter);
    }

    @Override
    public File download(DownloadRequest request) throws ItemRecoveryManagementException {
        File outputFile = null;
        try {
            // Only the first request path is used.
            String path = request.getPaths().get(0);
            outputFile = DownloadUtils.getOutputFile(request.getFileName(), request.getClientTimeOffsetToUtc(),
                    LocaleUtils.getTimestampFormat12(), "services.flr.file.name");
            // The try-with-resources closes the stream before the file is returned, and the
            // attachment body is streamed into it while the host scripts still exist.
            try (OutputStream stream = DownloadUtils.createOutputStream(outputFile, request.getFileName(),
                    request.getClientTimeOffsetToUtc(),
                    LocaleUtils.getTimestampFormat12(), "services.flr.file.name")) {
                getExchangeItemAttachmentBody(request.getSessionUuid(), path, stream);
            }
            return outputFile;
        } catch (Throwable t) {
            // Any failure, Error included, deletes the partial file; deleteQuietly also accepts
            // the null left when file creation itself failed.
            FileUtils.deleteQuietly(outputFile);
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void getExchangeItemAttachmentBody(String sessionUuid, String path, OutputStream outputStream) {
        // The session stored under the uuid is read as a mount session to reach its agent session;
        // the handler then streams the host file named in the response into outputStream inside
        // execute, before execute's finally removes the scripts.
        AgentSessionContext agentSessionContext = ((VirtualMountSessionContext) getSessionContext(sessionUuid)).getAgentSessionContext();
        execute(agentSessionContext, prepareExchangeItemAttachmentDto(path), FlrConstants.TYPE_DOWNLOAD_ATTACHMENT, commonScripts,
                executeScriptResponse -> getWindowsFileToOutputStream(agentSessionContext.getHostInfo(),
                        getExchangeItemAttachmentBodyFilename(executeScriptResponse), outputStream));
    }

    private ExchangeDto prepareExchangeItemAttachmentDto(String path) {
        // The last path element is taken as the attachment name and removed. Example:
        // box/Inbox/msg/a.pdf gives attachment a.pdf and paths [box, Inbox, msg], which execute
        // sends as mailbox, folder and item.
        ExchangeDto exchangeDto = toDto(path);
        List<String> paths = exchangeDto.getPaths();
        int attachmentIndex = paths.size() - 1;
        exchangeDto.setAttachment(paths.get(attachmentIndex));
        paths.remove(attachmentIndex);
        return exchangeDto;
    }

    private Integer getWindowsFileToOutputStream(HostInfo hostInfo, String filename, OutputStream outputStream) {
        return RtsUtils.getWindowsFileToOutputStream(hostInfo, filename, outputStream, SMB_FOLDER, alerter);
    }

    private String getExchangeItemAttachmentBodyFilename(ExecuteScriptResponse executeScriptResponse) {
        // The first data entry of the response is taken as the host file name that holds the
        // attachment body; an empty data list makes get(0) throw.
        return processResponse(executeScriptResponse, String.class).getData().get(0);
    }

    @Override
    public void clearTempRecoveringData(String sid) {
        // Best effort: an unknown session is skipped, and any throwable from running or processing
        // the script is only logged as a warning. The uploaded companion scripts are
        // clearTempRecoveringDataScripts rather than commonScripts.
        try {
            VirtualMountSessionContext context = (VirtualMountSessionContext) getSessionContext(sid);
            if (context != null) {
                ExecuteScriptResponse response = execute(context.getAgentSessionContext(), ExchangeDto.empty(), FlrConstants.TYPE_EXCHANGE_CLEAR_TEMP_RECOVERING_DATA, clearTempRecoveringDataScripts);
                processResponse(response);
            }
        } catch (Throwable th) {
            alerter.warn(th);
        }
    }

    @Override
    public String recover(ExchangeRecoveryRequest request) {
        try {
            AgentSessionContext context = (AgentSessionContext) getSessionContext(request.getSessionUuid());
            FilesystemObjectNameResolver resolver = getNameResolver(context.getVirtualMountSessionContext().getUuid());
            List<String> paths = request.getPaths();
            // Paths are converted into a new list first and then copied back into the request's
            // own list, so the recovery operation reads converted paths; changing the list while
            // iterating it would throw ConcurrentModificationException.
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            paths.clear();
            paths.addAll(convertedPaths);
            return exchangeRecoveryOperation.run(context, request);
        } catch (Throwable th) {
            // Every failure, including a failed cast or conversion, is wrapped in a DEFAULT
            // CommonException.
            throw new CommonException(ExceptionCode.DEFAULT, th);
        }
    }

    @Override
    public String getExtendedInfo(String sid, String path) {
        // Lists the path through the virtual mount with normal filter and mode and returns that
        // listing string; failures are wrapped in a DEFAULT CommonException.
        ListPathRequest request = new ListPathRequest()
                .setUuid(sid)
                .setPath(path)
                .setListFilter(FlrConstants.LIST_FILTER.NORMAL)
                .setListMode(FlrConstants.LIST_MODE.NORMAL);
        try {
            return virtualMountList(request, RtsItemRecoveryFacadeListType.UNKNOWN_LIST_TYPE);
        } catch (Throwable th) {
            throw new CommonException(ExceptionCode.DEFAULT, th);
        }
    }

    /**
     * An unknown type fails before the running-script flag is touched. Cleanup in finally is
     * skipped only when removeWindowsScripts is false and the handler returned normally; a handler
     * that throws always triggers cleanup.
     */
    private <T>T execute(AgentSessionContext context,
                                       ExchangeDto criteria,
                                       float type,
                                       List<RecoveryScript> commonScripts,
                                       boolean removeWindowsScripts,
                                       Function<ExecuteScriptResponse, T> executeScriptResponseHandler) {
        String edbPath = criteria.getEdbPath();
        List<String> paths = criteria.getPaths();
        ScriptGroup scriptGroup = scriptGroups.get(type);
        if (Objects.isNull(scriptGroup)) {
            throw new FeatureNotSupportedException("Not supported type " + type);
        }

        // Called outside the try, so a failure here skips the finally that removes scripts and
        // clears the running-script flag.
        RtsUtils.checkRunningScript(context, alerter);

        boolean scriptsHandedOver = false;
        try {
            RecoveryScript script = RecoveryScript.createWithFileParamsJson(scriptGroup.getX64BatFileName(),
                    SCRIPT_FOLDER, context);

            ExchangeViewScriptRequest request = new ExchangeViewScriptRequest(script);
            request.setVolumes(RtsUtils.getMountPaths(context.getVirtualMountSessionContext()));

            request.setSid(context.getUuid());
            if (!StringUtils.isEmpty(edbPath)) {
                String path = null;
                // A path already in volume-name form is sent unchanged; any other path is
                // converted for the host, and a null conversion result falls back to the raw path.
                if (!edbPath.startsWith("\\\\?\\Volume{")) {
                    path = RtsUtils.convertPath(context, edbPath);
                }
                if (Objects.isNull(path)) {
                    path = edbPath;
                }
                request.setDatabase(path);
            }
            // Only mailbox, last folder and item fit the request, so inner elements are dropped
            // from the caller's own list. Example: [box, A, B, C, msg] becomes [box, C, msg].
            while(paths.size() > 3) {
                paths.remove(1);
            }
            // Cases fall through, so three elements set item, folder and mailbox, two set folder
            // and mailbox, and one sets only the mailbox.
            switch (paths.size()) {
                case 3:
                    request.setItem(paths.get(2));
                case 2:
                    request.setFolder(paths.get(1));
                case 1:
                    request.setMailbox(paths.get(0));
                    break;
                case 0:
                default:
                    break;
            }
            // Optional values are set only when present and stay unset on the request otherwise.
            Integer start = criteria.getStart();
            if (Objects.nonNull(start)) {
                request.setStart(start);
            }
            Integer limit = criteria.getLimit();
            if (Objects.nonNull(limit)) {
                request.setLimit(limit);
            }
            String attachment = criteria.getAttachment();
            if (Objects.nonNull(attachment)) {
                request.setAttachment(attachment);
            }
            String searchCondition = criteria.getSearchCondition();
            if (Objects.nonNull(searchCondition)) {
                request.setSearchCondition(searchCondition);
            }
            HostInfo hostInfo = context.getHostInfo();
            // Host credentials travel in the request, which is handed to uploadScriptsWindows
            // together with the scripts.
            request.setUsername(hostInfo.getUsername());
            request.setPassword(hostInfo.getPassword());
            // Copies commonScripts so the shared list is left unchanged; the ps1 and then the
            // batch script are appended, and only the batch script is executed.
            List<RecoveryScript> scripts = new ArrayList<>(commonScripts);
            scripts.add(RecoveryScript.create(scriptGroup.getPs1FileName()));
            scripts.add(script);
            RtsUtils.uploadScriptsWindows(context, scripts, SMB_FOLDER, request);

            ExecuteScriptResponse executeScriptResponse = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script, SMB_FOLDER, alerter);
            // The handler runs inside the try, before cleanup, so it can still read files the
            // script left in SMB_FOLDER.
            T result = executeScriptResponseHandler.apply(executeScriptResponse);
            scriptsHandedOver = !removeWindowsScripts;
            return result;
        } finally {
            // When false and the script ran, the caller becomes responsible for calling
            // RtsUtils.removeScriptsWindows and releasing the running-script flag.
            if (!scriptsHandedOver) {
                RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
                releaseRunningScript(context);
            }
        }
    }

    /**
     * Clears the running-script flag checkRunningScript claimed, so the session's next script can run.
     */
    private static void releaseRunningScript(AgentSessionContext context) {
        // The flag is written under the context's lock object.
        synchronized (context.getLOCK()) {
            context.setRunningScript(false);
        }
    }

    private ExecuteScriptResponse execute(AgentSessionContext context, ExchangeDto criteria, float type, List<RecoveryScript> commonScripts) {
        // Identity handler with cleanup on: callers receive the raw response after the scripts
        // have been removed.
        return execute(context, criteria, type, commonScripts, executeScriptResponse -> executeScriptResponse);
    }

    private  <T>T execute(AgentSessionContext context, ExchangeDto criteria, float type, List<RecoveryScript> commonScripts,
                       Function<ExecuteScriptResponse, T> executeScriptResponseHandler) {
        return execute(context, criteria, type, commonScripts, true, executeScriptResponseHandler);
    }

    private ExecuteScriptResponse executeButLeaveWindowsScripts(AgentSessionContext context, ExchangeDto criteria, float type, List<RecoveryScript> commonScripts) {
        // Returns the raw response with scripts still on the host and the flag still set, as
        // getFolderOrItemListDescriptor expects.
        return execute(context, criteria, type, commonScripts, false, executeScriptResponse -> executeScriptResponse);
    }

    public static ExchangeDto toDto(String path) {
        // Example: "C:/DB/Mail.EDB/user/Inbox/" finds ".edb/" at index 10 in the lowercased copy,
        // loses its trailing slash, and gives database path "C:/DB/Mail.EDB" (the first 14
        // characters) and paths [user, Inbox]; the original case is kept.
        String pathLowerCase = path.toLowerCase();
        int index = pathLowerCase.indexOf(DATABASE_MASK);
        if (index == -1) {
            throw new CommonException(ExceptionCode.BAD_REQUEST, String.format(MGS_INCORRECT_PATH_PATTERN, path));
        }
        if (index != pathLowerCase.lastIndexOf(DATABASE_MASK)) {
            throw new CommonException(ExceptionCode.BAD_REQUEST, String.format(MGS_CANNOT_DETECT_ROOT_PATH, path));
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String databasePath = path.substring(0, index + DATABASE_MASK.length() - 1);
        String folderPaths = path.substring(databasePath.length() + 1);
        List<String> paths = CollectionUtils.arlm(folderPaths.split("/"));
        ExchangeDto exchangeDto = new ExchangeDto();
        exchangeDto.setEdbPath(databasePath);
        exchangeDto.setPaths(paths);
        return exchangeDto;
    }

    private Map<Float, ScriptGroup> createScriptGroups() {
        // The three mailbox type codes share the mailbox scripts, each through its own ScriptGroup
        // instance; every other type has its own script pair.
        return CollectionUtils.map(FlrConstants.TYPE_EXCHANGE_CLEAR_TEMP_RECOVERING_DATA, getClearTempRecoveringDataScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_DATABASE, getDatabaseScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_MAILBOX, getMailboxScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_USER_MAILBOX, getMailboxScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_OTHER_MAILBOX, getMailboxScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_TARGET_MAILBOX, getTargetMailboxScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_FOLDER, getFolderScriptGroup(),
                FlrConstants.TYPE_EXCHANGE_ITEM, getItemScriptGroup(),
                FlrConstants.TYPE_DOWNLOAD_ATTACHMENT, getDownloadAttachmentGroup());
    }

    private ScriptGroup getClearTempRecoveringDataScriptGroup() {
        // Each factory below builds a fresh group whose two names sit under the same relative
        // scripting folder; the factories differ only in the constant pair they use.
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + CLEAR_TEMP_RECOVERING_DATA_BAT);
        group.setPs1FileName(relativePath + CLEAR_TEMP_RECOVERING_DATA_PS1);
        return group;
    }

    private ScriptGroup getDatabaseScriptGroup() {
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_DATABASE_BAT);
        group.setPs1FileName(relativePath + GET_DATABASE_PS1);
        return group;
    }

    private ScriptGroup getMailboxScriptGroup() {
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_MAILBOXES_BAT);
        group.setPs1FileName(relativePath + GET_MAILBOXES_PS1);
        return group;
    }

    private ScriptGroup getTargetMailboxScriptGroup() {
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_TARGET_MAILBOXES_BAT);
        group.setPs1FileName(relativePath + GET_TARGET_MAILBOXES_PS1);
        return group;
    }

    private ScriptGroup getFolderScriptGroup() {
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_FOLDERS_BAT);
        group.setPs1FileName(relativePath + GET_FOLDERS_PS1);
        return group;
    }

    private ScriptGroup getItemScriptGroup() {
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_ITEMS_BAT);
        group.setPs1FileName(relativePath + GET_ITEMS_PS1);
        return group;
    }

    private ScriptGroup getDownloadAttachmentGroup() {
        // Used by attachment download; the response of its batch script names the host file that
        // holds the attachment body.
        ScriptGroup group = new ScriptGroup();
        String relativePath = "scripting/olr/exchange/";
        group.setX64BatFileName(relativePath + GET_ATTACHMENT_BAT);
        group.setPs1FileName(relativePath + GET_ATTACHMENT_PS1);
        return group;
    }
}
