/*
 * Serves Active Directory listing, object properties and recovery from LDIF text downloaded from
 * the session's mount, without any agent script. Each public call resolves the session through the
 * lookup function, downloads and parses the directory again through directory() and read(), then
 * records an already succeeded ItemRecoveryOperation with finish() and returns its id. Callers
 * then read the state or result by session uuid and operation id, and remove the operation when
 * done. The operations map, built from concurrent maps, is the only state kept between calls.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Active Directory item recovery outside production mode: answers listing, item details and
 * recovery from the directory the recovery point of the session holds (its Active Directory
 * database, "ntds.dit", read through the session's mount; on the emulated machines the database is
 * the directory in LDIF: one entry per object, its "dn" and its attributes) instead of running the
 * AD scripts on an agent. Operations are kept per session, in this object, and finish at once.
 */
public class MsAdEmulatorOperations {

    /**
     * Separator of the paths built from distinguished names; the root is a lone separator.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Alphabet of generated passwords, 60 characters, each drawn with equal chance by newPassword.
     */
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%";

    /**
     * The stored context of a session by its uuid.
     */
    private final Function<String, Object> sessions;

    /**
     * Operations of each session, by session uuid and operation id.
     */
    private final Map<String, Map<String, ItemRecoveryOperation>> operations = new ConcurrentHashMap<>();

    /**
     * SecureRandom makes the generated passwords unpredictable; newPassword is its only user.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * The function maps a session uuid to its stored context; directory() accepts only agent or
     * virtual mount contexts.
     */
    public MsAdEmulatorOperations(Function<String, Object> sessions) {
        this.sessions = sessions;
    }

    /**
     * An object of the directory: the item listed and its attributes as the directory holds them.
     */
    private record Entry(MsAdItem item, Map<String, String> attributes) {
    }

    /**
     * The objects of the directory in the recovery point of the session (a virtual mount session, or
     * the agent session it is mounted in) by their path ("/example.local/Users/alice"); a
     * container's path is the parent of its children's.
     */
    private Map<String, Entry> directory(String sessionUuid) throws RtsItemRecoveryServiceException {
        // A null uuid skips the lookup; an agent session is resolved to the virtual mount it
        // carries, a virtual mount session is used as is, and any other value leaves no mount
        // context.
        Object context = sessionUuid == null ? null : sessions.apply(sessionUuid);
        VirtualMountSessionContext mounted = context instanceof AgentSessionContext agent ? agent.getVirtualMountSessionContext()
                : context instanceof VirtualMountSessionContext virtualMount ? virtualMount : null;
        VirtualMountOpenResult opened = RtsUtils.findOpenOperationResult(mounted);
        // Without an open mount result there is nothing to read, which is reported as no such
        // session.
        if (opened == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", sessionUuid));
        }
        // Only the first database named ntds.dit, in any letter case, is read; a null database
        // array counts as empty.
        for (VirtualMountDatabase database : opened.getDatabases() == null ? new VirtualMountDatabase[0] : opened.getDatabases()) {
            if (database != null && "ntds.dit".equalsIgnoreCase(database.getName())) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    // The raw file is downloaded into memory through the mount session; any
                    // failure is wrapped in the service exception.
                    mounted.getVirtualMountSession().download(new DownloadRequest().setPaths(new String[] {database.getPath()}).setStream(content)
                            .setOutputType(DownloadRequest.OUTPUT_TYPE.FILE_RAW));
                } catch (Exception e) {
                    throw new RtsItemRecoveryServiceException(e);
                }
                return read(content.toString(StandardCharsets.UTF_8));
            }
        }
        // A mount without an ntds.dit database is reported as a wrong path.
        throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
    }

    /**
     * The objects of an LDIF directory: entries apart by blank lines, each with its "dn" line and
     * "attribute: value" lines (the values of an attribute met more than once joined by ", ").
     */
    private static Map<String, Entry> read(String ldif) {
        // Case-insensitive keys make path lookups ignore case; when two entries' paths differ only
        // in case, the later entry replaces the earlier one.
        Map<String, Entry> directory = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Carriage returns are dropped first, so CRLF text splits the same way; a blank or
        // whitespace-only line ends an entry.
        for (String block : ldif.replace("\r", "").split("\n\\s*\n")) {
            Map<String, String> attributes = new LinkedHashMap<>();
            List<String> objectClasses = new ArrayList<>();
            for (String line : block.split("\n")) {
                int colon = line.indexOf(':');
                // Comment lines and lines with no name before the first colon are skipped.
                if (line.startsWith("#") || colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                // A repeated attribute keeps one key: objectClass lines "top" and "user" give
                // "top, user", while objectClasses still records each class separately,
                // lowercased.
                attributes.merge(name, value, (a, b) -> a + ", " + b);
                if (name.equalsIgnoreCase("objectClass")) {
                    objectClasses.add(value.toLowerCase(Locale.ROOT));
                }
            }
            // A block with no dn line yields no object.
            String dn = attributes.get("dn");
            if (dn == null) {
                continue;
            }
            // "CN=alice,CN=Users,DC=example,DC=local" is "/example.local/Users/alice"
            List<String> domain = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String rdn : dn.split(",")) {
                // An rdn without '=' is taken whole, since indexOf returns -1.
                String value = rdn.substring(rdn.indexOf('=') + 1).trim();
                if (rdn.trim().toUpperCase(Locale.ROOT).startsWith("DC=")) {
                    domain.add(value);
                } else {
                    names.add(0, value);
                }
            }
            // The first matching class in this order wins, so an object whose classes include both
            // computer and user becomes COMPUTER.
            MsAdItem.TYPE type = objectClasses.contains("domaindns") || objectClasses.contains("domain") ? MsAdItem.TYPE.DOMAIN
                    : objectClasses.contains("organizationalunit") ? MsAdItem.TYPE.ORGANIZATIONAL_UNIT
                    : objectClasses.contains("container") || objectClasses.contains("builtindomain") ? MsAdItem.TYPE.CONTAINER
                    : objectClasses.contains("computer") ? MsAdItem.TYPE.COMPUTER
                    : objectClasses.contains("user") ? MsAdItem.TYPE.USER
                    : objectClasses.contains("group") ? MsAdItem.TYPE.GROUP
                    : objectClasses.contains("contact") ? MsAdItem.TYPE.CONTACT : MsAdItem.TYPE.OTHER;
            // Domain parts are joined with dots, so DC=example,DC=local alone gives
            // "/example.local"; a dn with no DC part gives an empty domain segment, so "CN=x"
            // gives "//x".
            String path = PATH_SEPARATOR + String.join(".", domain) + (names.isEmpty() ? "" : PATH_SEPARATOR + String.join(PATH_SEPARATOR, names));
            // The type text is the last objectClass listed; only DOMAIN, ORGANIZATIONAL_UNIT and
            // CONTAINER objects can be opened in the listing.
            MsAdItem item = new MsAdItem()
                    .setType(type)
                    .setTypeText(objectClasses.isEmpty() ? null : objectClasses.get(objectClasses.size() - 1))
                    .setDescription(attributes.get("description"))
                    .setContainer(type == MsAdItem.TYPE.DOMAIN || type == MsAdItem.TYPE.ORGANIZATIONAL_UNIT || type == MsAdItem.TYPE.CONTAINER);
            // The path is the identifier as well, so list results and later requests name objects
            // by path.
            item.setIdentifier(path);
            item.setName(path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1));
            directory.put(path, new Entry(item, attributes));
        }
        return directory;
    }

    /**
     * Lists the children of the request's path (the domains at the root) with the request's filter
     * and paging; returns the id of the finished list operation.
     */
    public String list(ListPathRequest request) throws RtsItemRecoveryServiceException {
        // Normalizing lets "example.local/" match the stored "/example.local".
        String parent = normalize(request.getPath());
        FlrConstants.LIST_FILTER filter = request.getListFilter() == null ? FlrConstants.LIST_FILTER.NORMAL : request.getListFilter();
        Map<String, Entry> directory = directory(request.getUuid());
        List<RestorableItem> children = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : directory.entrySet()) {
            String path = entry.getKey();
            MsAdItem item = entry.getValue().item();
            // Only direct children pass, compared ignoring case; TreeMap iteration yields them
            // sorted case-insensitively.
            if (!parentOf(path).equalsIgnoreCase(parent)) {
                continue;
            }
            if ((filter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY && !item.isContainer())
                    || (filter == FlrConstants.LIST_FILTER.NON_CONTAINERS_ONLY && item.isContainer())) {
                continue;
            }
            children.add(item);
        }
        // The root always exists; any other parent must itself be an object, so an unknown path
        // throws even though its scan found no children.
        if (!parent.equals(PATH_SEPARATOR) && !directory.containsKey(parent)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }
        // start is clamped to the child count and end to the list end: with 5 children, start 3
        // and limit 10 give children 3 and 4, and start 7 gives an empty page.
        int start = request.getStart() == null ? 0 : Math.max(0, Math.min(request.getStart(), children.size()));
        int end = request.getLimit() == null ? children.size() : Math.min(children.size(), start + request.getLimit());
        RestorableItem[] page = children.subList(start, end).toArray(new RestorableItem[0]);
        // The result echoes the request path as given, not normalized, and reports the full child
        // count as the total.
        FlrSessionListResult result = new FlrSessionListResult(page, request.getPath(), true, true,
                FlrConstants.LIST_RESULT.OK, start, page.length, children.size());
        return finish(request.getUuid(), result, page.length);
    }

    /**
     * Collects the properties of the object at the request's path; returns the id of the finished
     * operation, whose result is an extended-info result.
     */
    public String getExtendedInfo(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
        Entry entry = directory(request.getSessionUuid()).get(normalize(request.getPath()));
        if (entry == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }
        ItemExtendedInfo info = new ItemExtendedInfo();
        // Each attribute becomes one property in the order it was read, with dn renamed to
        // distinguishedName; joined repeated values stay a single property.
        entry.attributes().forEach((name, value) -> info.getProperties().add(new Property()
                .setName(name.equals("dn") ? "distinguishedName" : name).setValue(value)));
        return finish(request.getSessionUuid(), new OlrCollectExtendedInfoResult(info), 1);
    }

    /**
     * Recovers the requested objects; when the recovery changes user passwords, each recovered user
     * gets a new random password, returned in the operation's result for the report.
     */
    public String recover(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
        List<MsAdUserInfo> users = new ArrayList<>();
        // Null items mean nothing to recover, giving a finished operation with zero found.
        List<String> items = request.getItems() == null ? List.of() : request.getItems();
        Map<String, Entry> directory = directory(request.getSessionUuid());
        for (String path : items) {
            // Any unknown path fails the whole call before an operation is recorded.
            Entry entry = directory.get(normalize(path));
            if (entry == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
            }
            MsAdItem item = entry.item();
            // Only USER objects produce report entries; other objects are accepted and give none.
            if (item.getType() == MsAdItem.TYPE.USER) {
                MsAdUserInfo user = new MsAdUserInfo();
                user.setName(item.getName());
                // Attribute keys are case-sensitive, so only this exact spelling matches;
                // otherwise the object's name stands in as the account name.
                user.setSamAccountName(entry.attributes().getOrDefault("sAMAccountName", item.getName()));
                user.setDistinguishedName(entry.attributes().get("dn"));
                if (request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                    user.setPassword(newPassword());
                }
                users.add(user);
            }
        }
        // Only a CHANGE request gets a result, holding the users with their new passwords; for any
        // other choice the result is null.
        Result result = request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE
                ? new MsAdItemRecoveryResult(users.toArray(new MsAdUserInfo[0]))
                : null;
        // The found count is every requested item, users or not.
        return finish(request.getSessionUuid(), result, items.size());
    }

    /**
     * False when the session has no operations or the id is unknown.
     */
    public boolean removeOperation(String sessionUuid, String operationId) {
        Map<String, ItemRecoveryOperation> sessionOperations = operations.get(sessionUuid);
        return sessionOperations != null && sessionOperations.remove(operationId) != null;
    }

    public OperationStatus getOperationState(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        return OperationStatus.of(getOperation(sessionUuid, operationId));
    }

    public Result getOperationResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // Null ids give a null result instead of an error.
        if (sessionUuid == null || operationId == null) {
            return null;
        }
        return getOperation(sessionUuid, operationId).getResult();
    }

    private ItemRecoveryOperation getOperation(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        Map<String, ItemRecoveryOperation> sessionOperations = operations.get(sessionUuid);
        ItemRecoveryOperation operation = sessionOperations == null ? null : sessionOperations.get(operationId);
        // Unknown sessions and unknown ids get the same error.
        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }
        return operation;
    }

    /**
     * The operation is created already started and succeeded, so a caller polling its state sees
     * it finished at once; a null session uuid is rejected before anything is stored.
     */
    private String finish(String sessionUuid, Object result, long found) {
        Objects.requireNonNull(sessionUuid, "sessionUuid");
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setStarted();
        operation.setResult(result).setFound(found).setSucceeded();
        // A session's map is created on first use and never removed here; removeOperation drops
        // single operations only.
        operations.computeIfAbsent(sessionUuid, k -> new ConcurrentHashMap<>()).put(operation.getId(), operation);
        return operation.getId();
    }

    /**
     * "example.local/Users//" becomes "/example.local/Users"; null or empty becomes the root.
     */
    private static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return PATH_SEPARATOR;
        }
        String normalized = path.startsWith(PATH_SEPARATOR) ? path : PATH_SEPARATOR + path;
        while (normalized.length() > 1 && normalized.endsWith(PATH_SEPARATOR)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String parentOf(String path) {
        int index = path.lastIndexOf(PATH_SEPARATOR);
        // "/example.local" and "/" both have the parent "/", and "/example.local/Users" has
        // "/example.local".
        return index <= 0 ? PATH_SEPARATOR : path.substring(0, index);
    }

    /**
     * Sixteen characters, each drawn on its own from PASSWORD_CHARS.
     */
    private String newPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
