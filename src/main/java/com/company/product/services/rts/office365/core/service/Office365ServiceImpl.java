/*
 * Keeps sessions in memory under a random id. createSession parses the savepoint's JSON metadata
 * once into a list of item objects, and every later call looks the session up and works over that
 * list without reading the backup again. getExtendedInfo, search and forward do their work at once
 * and store the result in the session's result map under a fresh id; getOperationStatus,
 * getListResult and getExtendedInfoResult read it back, and remove drops it. list, download and
 * recover return their outcome directly. Each item's content is built on demand by bytes(), and
 * the same bytes give list sizes, downloads, forwarded text and recovered files.
 */
package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.RecoverableItemImplDto;
import com.company.product.api.services.recovery.dto.exchange.EmailDto;
import com.company.product.api.services.recovery.dto.exchange.EmailExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.FolderDto;
import com.company.product.api.services.recovery.dto.o365team.ChatMessageDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.savepoint.core.model.Savepoint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Microsoft 365 item recovery behind {@link com.company.product.services.rts.office365.facade.Office365RecoveryFacade}
 * over the content that a Microsoft 365 backup keeps in its savepoint (the item's type and its mails, files or posts,
 * each in a folder, site library or channel): a session lists the folders and their items, searches them, describes,
 * downloads, forwards and recovers them. Items are addressed by "folder/name". A recovery writes the items into the target
 * mailbox, drive, site or team (the original one by default) on the machine of the backup's transporter.
 */
@Service
public class Office365ServiceImpl implements Office365Service {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private EmailService emailService;

    /** An open session: the savepoint, its item's id, type and items, the transporter's host and the operation results. */
    private record Session(String savepointUuid, String owner, String type, List<JsonObject> items, String host, long opened,
            Map<String, Object> results) {
    }

    /**
     * Sessions live only in this map, under the random id createSession returns; closeSession
     * removes one together with its stored results.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryManagementException {
        try {
            Session session = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Savepoint sp = gr.get(Savepoint.class, createRequest.getSavepointId());
                    // Metadata that is absent or does not start with "{" becomes an empty object,
                    // so it ends in the no-content error below instead of a parse failure. A
                    // missing savepoint takes the same path.
                    JsonObject content = sp == null || sp.getMetadata() == null || !sp.getMetadata().startsWith("{") ? new JsonObject()
                            : JsonParser.parseString(sp.getMetadata()).getAsJsonObject();
                    if (!content.has("items") || !content.has("type")) {
                        throw new ItemRecoveryManagementException("savepoint " + createRequest.getSavepointId()
                                + " holds no Microsoft 365 content");
                    }
                    List<JsonObject> items = new ArrayList<>();
                    content.getAsJsonArray("items").forEach(i -> items.add(i.getAsJsonObject()));
                    // The backup object's name becomes the session owner, the default recovery
                    // target. Its repository's transporter host fixes the folder that recover
                    // writes under.
                    var bo = backupObjectService.getBackupObject(sp);
                    return (T) new Session(sp.getUuid(), bo.getName(), content.get("type").getAsString(), items,
                            bo.getRepository().getTransporterHost().getHost(), System.currentTimeMillis(), new ConcurrentHashMap<>());
                }
            });
            // The id is made and the session stored only after the read succeeds, so a failed
            // create leaves nothing in the map.
            String uuid = UUID.randomUUID().toString();
            sessions.put(uuid, session);
            return new FlrCreateResultDto(uuid, null);
        } catch (ItemRecoveryManagementException e) {
            // An exception already of this type passes through unchanged; any other exception is
            // wrapped with its message.
            throw e;
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e.getMessage(), e);
        }
    }

    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        // This only checks that the session exists. An open session is always reported ACTIVE, and
        // an unknown one throws.
        session(sessionUuid);
        return new FlrSessionStateDto(sessionUuid, ApiConstants.RECOVERY_SESSION_STATE.ACTIVE, null, null);
    }

    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        Object result = result(sessionUuid, operationId);
        // Results are stored only once their work is done, so every known operation reports
        // SUCCEEDED with progress 1000. The count is the list total for search results and 1 for
        // anything else, such as a forward's path list.
        return new OperationStatusDto(operationId, OperationStatusDto.STATE.SUCCEEDED, 1000,
                result instanceof FlrListDto<?> list ? list.getTotal() : 1, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // The id must come from search, the only call here that stores a list.
        return (FlrListDto<RecoverableItemDto>) result(sessionUuid, operationId);
    }

    /**
     * Without a path the folders, else the items of the folder.
     */
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryManagementException {
        Session session = session(sessionUuid);
        List<RecoverableItemDto> found = new ArrayList<>();
        // Example: items in folders Inbox, Sent, Inbox give the folders Inbox and Sent in
        // first-seen order, each with its name as its uuid.
        if (path == null || path.isEmpty()) {
            session.items().stream().map(i -> i.get("folder").getAsString()).distinct()
                    .forEach(f -> found.add(new FolderDto().setName(f).setUuid(f)));
        } else {
            // Only items whose folder equals the path exactly are listed, so items of Inbox/Sub do
            // not appear under Inbox.
            session.items().stream().filter(i -> path.equals(i.get("folder").getAsString())).forEach(i -> found.add(toDto(session, i)));
        }
        // The page is returned directly; list stores no operation.
        return page(path, found, start, limit, false);
    }

    @Override
    public String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException {
        // The path must be folder/name of an item. Its text becomes a plain body, which
        // getExtendedInfoResult reads back with the returned id.
        JsonObject item = item(session(sessionUuid), path);
        return store(sessionUuid, new OlrGetExtendedInfoResultDto(new EmailExtendedInfoDto().setName(item.get("name").getAsString())
                .setType(EmailExtendedInfoDto.TYPE.PLAIN).setBody(item.get("text").getAsString())));
    }

    @Override
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        return (OlrGetExtendedInfoResultDto) result(sessionUuid, operationId);
    }

    /**
     * The items under the path (all without one) whose name, sender or text holds the search condition.
     */
    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        Session session = session(searchRequest.getSessionUuid());
        String path = searchRequest.getPath() == null ? "" : searchRequest.getPath();
        // A missing path or condition becomes "", which matches every item.
        String condition = searchRequest.getSearchCondition() == null ? "" : String.valueOf(searchRequest.getSearchCondition()).toLowerCase();
        List<RecoverableItemDto> found = new ArrayList<>();
        // A slash is appended on both sides of the prefix test, so the path Inbox matches folders
        // Inbox and Inbox/Sub but not Inbox2. The condition is matched without regard to case
        // against name, sender and text joined by newlines.
        session.items().stream().filter(i -> (i.get("folder").getAsString() + "/").startsWith(path.isEmpty() || path.endsWith("/") ? path : path + "/"))
                .filter(i -> (i.get("name").getAsString() + "\n" + i.get("from").getAsString() + "\n" + i.get("text").getAsString())
                        .toLowerCase().contains(condition))
                .forEach(i -> found.add(toDto(session, i)));
        // The page always starts at 0 and is cut at the request's limit, or keeps every match when
        // the limit is null.
        return store(searchRequest.getSessionUuid(), page(path, found, 0, searchRequest.getLimit(), true));
    }

    @Override
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // An unknown operation id is accepted without error; an unknown session throws.
        session(sessionUuid).results().remove(operationId);
    }

    /**
     * Mails the items, as the text of the message after the sender's message, through the program's mail settings.
     */
    @Override
    public String forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException {
        Session session = session(forwardRequest.getSessionUuid());
        StringBuilder text = new StringBuilder(forwardRequest.getMessage() == null ? "" : forwardRequest.getMessage());
        for (String path : forwardRequest.getPaths()) {
            // Each item is appended as its bytes decoded as UTF-8, so mailbox and team items carry
            // their From, Subject and Content-Type lines inside the body.
            text.append("\n\n---------- Forwarded ----------\n").append(new String(bytes(session, item(session, path)), StandardCharsets.UTF_8));
        }
        try {
            // The To and Cc lists are joined with commas. The request's sender goes into Reply-To.
            emailService.sendEmail(new SendEmailRequest().setTo(String.join(",", forwardRequest.getTo()))
                    .setCc(String.join(",", forwardRequest.getCc())).setReplyTo(forwardRequest.getFrom())
                    .setSubject(forwardRequest.getSubject()).setMessage(text.toString()));
        } catch (EmailServiceException e) {
            throw new ItemRecoveryManagementException(e.getMessage(), e);
        }
        // The stored result is the list of paths, which getOperationStatus counts as 1.
        return store(forwardRequest.getSessionUuid(), forwardRequest.getPaths());
    }

    /**
     * One item as its file, several as a zip of their files.
     */
    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        Session session = session(downloadRequest.getSessionUuid());
        try {
            // The temp file name is office365- plus a random part, a dash and the requested file
            // name. The file is returned to the caller and is not deleted here.
            File file = Files.createTempFile("office365-", "-" + downloadRequest.getFileName()).toFile();
            // Exactly one path gives the bare item; zero or several take the zip branch, so an
            // empty path list yields a zip with no entries.
            if (downloadRequest.getPaths().size() == 1) {
                Files.write(file.toPath(), bytes(session, item(session, downloadRequest.getPaths().get(0))));
                return file;
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                for (String path : downloadRequest.getPaths()) {
                    JsonObject item = item(session, path);
                    // Entries are named folder/fileName. A path given twice makes putNextEntry
                    // throw a ZipException, which is reported as ItemRecoveryManagementException.
                    zip.putNextEntry(new ZipEntry(item.get("folder").getAsString() + "/" + fileName(session, item)));
                    zip.write(bytes(session, item));
                    zip.closeEntry();
                }
            }
            return file;
        } catch (java.io.IOException e) {
            throw new ItemRecoveryManagementException(e.getMessage(), e);
        }
    }

    /**
     * Writes the items into the target (by name, else the backed-up one), each into its folder.
     */
    @Override
    public void recover(Office365RecoveryRequest recoveryRequest) throws ItemRecoveryManagementException {
        Session session = session(recoveryRequest.getSessionUuid());
        // The target is the mailbox name if set, else the location name, else the backup object's
        // name kept as owner.
        String target = recoveryRequest.getTargetMailboxName() != null ? recoveryRequest.getTargetMailboxName()
                : recoveryRequest.getTargetLocationName() != null ? recoveryRequest.getTargetLocationName() : session.owner();
        File base = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(session.host()), "office365");
        File root = new File(base, target);
        try {
            // The target must resolve to a directory strictly inside base. An empty name, whose
            // root equals base, or one such as ../other that leaves base is refused before
            // anything is written.
            if (!root.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                throw new ItemRecoveryManagementException("invalid recovery target " + target);
            }
            // Items are written one at a time, so a failure part way leaves the files already
            // written. A file with the same name is overwritten.
            for (String path : recoveryRequest.getItems()) {
                JsonObject item = item(session, path);
                File file = new File(new File(root, item.get("folder").getAsString()), fileName(session, item));
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), bytes(session, item));
            }
        } catch (java.io.IOException e) {
            throw new ItemRecoveryManagementException(e.getMessage(), e);
        }
    }

    @Override
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        // Closing drops the session and all its stored results; an unknown id throws.
        if (sessions.remove(sessionUuid) == null) {
            throw new ItemRecoveryManagementException("no Microsoft 365 recovery session " + sessionUuid);
        }
    }

    @Override
    public List<SessionInfo> listSessions() {
        List<SessionInfo> list = new ArrayList<>();
        // Age is in whole seconds, truncated: a session opened 90,500 ms ago reports 90.
        sessions.forEach((uuid, s) -> list.add(new SessionInfo(uuid, SessionInfo.TYPE.OFFICE365, s.savepointUuid(),
                (System.currentTimeMillis() - s.opened()) / 1000)));
        return list;
    }

    /**
     * The inventory id of the discovered mailbox, OneDrive, site or team of this id.
     */
    @Override
    public String getOffice365DiVidByGuid(Long savepointId, String guid, ApiConstants.RECOVERY_APP_TYPE appType)
            throws ItemRecoveryManagementException {
        // Each app type picks the discovery class that is searched by its guid attribute.
        Class<?> type = switch (appType) {
            case EXCHANGE -> ExchangeMailbox.class;
            case ONE_DRIVE -> OneDrive.class;
            case SHARE_POINT -> SharePoint.class;
            case TEAMS -> Team.class;
        };
        try {
            String vid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Object item = gr.getSingleByAttribute(type, null, "guid", guid);
                    return (T) (item == null ? null : InventoryTypeService.toVid(item));
                }
            });
            // A guid with no discovered item of that class yields null and ends in this error.
            if (vid == null) {
                throw new ItemRecoveryManagementException("no discovered " + appType + " item " + guid + " (savepoint " + savepointId + ")");
            }
            return vid;
        } catch (ItemRecoveryManagementException e) {
            throw e;
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e.getMessage(), e);
        }
    }

    private Session session(String sessionUuid) throws ItemRecoveryManagementException {
        // ConcurrentHashMap rejects a null key, so a null id is checked first and reported like an
        // unknown one.
        Session session = sessionUuid == null ? null : sessions.get(sessionUuid);
        if (session == null) {
            throw new ItemRecoveryManagementException("no Microsoft 365 recovery session " + sessionUuid);
        }
        return session;
    }

    private Object result(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // String.valueOf turns a null id into "null", so the lookup misses and this error is
        // thrown instead of a NullPointerException from the map.
        Object result = session(sessionUuid).results().get(String.valueOf(operationId));
        if (result == null) {
            throw new ItemRecoveryManagementException("no operation " + operationId + " in session " + sessionUuid);
        }
        return result;
    }

    private String store(String sessionUuid, Object result) throws ItemRecoveryManagementException {
        // Every stored result gets a new random id and stays until remove or closeSession.
        String id = UUID.randomUUID().toString();
        session(sessionUuid).results().put(id, result);
        return id;
    }

    private static JsonObject item(Session session, String path) throws ItemRecoveryManagementException {
        // The match on folder/name is exact. When two items share one path, the first in savepoint
        // order wins.
        return session.items().stream().filter(i -> (i.get("folder").getAsString() + "/" + i.get("name").getAsString()).equals(path))
                .findFirst().orElseThrow(() -> new ItemRecoveryManagementException("no item " + path + " in the backup"));
    }

    private static FlrListDto<RecoverableItemDto> page(String path, List<RecoverableItemDto> found, Integer start, Integer limit,
            boolean search) {
        // Example: 25 items with start 20 and limit 10 give from 20, to 25 and no more pages. A
        // start of 30 is clamped to 25 and yields an empty page. The copy keeps the page apart
        // from found.
        int from = Math.min(start == null ? 0 : start, found.size());
        int to = limit == null ? found.size() : Math.min(found.size(), from + limit);
        return new FlrListDto<>(path, new ArrayList<>(found.subList(from, to)), to < found.size(), search, from, found.size());
    }

    private static RecoverableItemDto toDto(Session session, JsonObject item) {
        String from = item.get("from").getAsString();
        // MAILBOX items become emails with a sender, TEAM items become chat messages with an
        // author, and every other type becomes a generic item.
        RecoverableItemDto dto = "MAILBOX".equals(session.type()) ? new EmailDto().setFrom(from)
                : "TEAM".equals(session.type()) ? new ChatMessageDto().setAuthor(from) : new RecoverableItemImplDto();
        String path = item.get("folder").getAsString() + "/" + item.get("name").getAsString();
        // The uuid is the folder/name path that item() looks up. The size is the length of the
        // bytes that download produces, headers included for messages.
        return dto.setName(item.get("name").getAsString()).setUuid(path).setParentPath(item.get("folder").getAsString())
                .setSize((long) bytes(session, item).length);
    }

    /** Mails and posts are written as messages, files as they are. */
    private static String fileName(Session session, JsonObject item) {
        // Each of \ / : * ? " < > | becomes an underscore, so Q1/Q2: plan turns into Q1_Q2_ plan
        // before .eml is added for messages.
        String name = item.get("name").getAsString().replaceAll("[\\\\/:*?\"<>|]", "_");
        return isMessage(session) ? name + ".eml" : name;
    }

    private static byte[] bytes(Session session, JsonObject item) {
        String text = item.get("text").getAsString();
        // Messages get From and Subject headers and a UTF-8 plain-text Content-Type, with CRLF
        // line ends and a blank line before the text. Other items are their text alone.
        return (isMessage(session) ? "From: " + item.get("from").getAsString() + "\r\nSubject: " + item.get("name").getAsString()
                + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n" : text).getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isMessage(Session session) {
        // Every type other than ONEDRIVE and SHAREPOINT counts as a message, including MAILBOX,
        // TEAM and any type not named here.
        return !"ONEDRIVE".equals(session.type()) && !"SHAREPOINT".equals(session.type());
    }
}
