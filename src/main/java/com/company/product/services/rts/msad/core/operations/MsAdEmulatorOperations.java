package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Active Directory item recovery outside production mode: answers listing, item details and
 * recovery from a small in-memory directory (one domain with its usual containers, users, groups
 * and computers) instead of running the AD scripts on an agent. Operations are kept per session,
 * in this object, and finish at once.
 */
public class MsAdEmulatorOperations {

    private static final String PATH_SEPARATOR = "/";
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%";

    /**
     * Directory objects by their path ("/example.local/Users/alice"); a container's path is the
     * parent of its children's.
     */
    private final Map<String, MsAdItem> directory = new LinkedHashMap<>();

    /**
     * Operations of each session, by session uuid and operation id.
     */
    private final Map<String, Map<String, ItemRecoveryOperation>> operations = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    public MsAdEmulatorOperations() {
        add("/example.local", MsAdItem.TYPE.DOMAIN, "Domain", "example.local domain", true);
        add("/example.local/Users", MsAdItem.TYPE.CONTAINER, "Container", "Default container for users", true);
        add("/example.local/Computers", MsAdItem.TYPE.CONTAINER, "Container", "Default container for computers", true);
        add("/example.local/Sales", MsAdItem.TYPE.ORGANIZATIONAL_UNIT, "Organizational Unit", "Sales department", true);
        add("/example.local/Users/Administrator", MsAdItem.TYPE.USER, "User", "Built-in account for administering the domain", false);
        add("/example.local/Users/alice", MsAdItem.TYPE.USER, "User", "Alice Smith", false);
        add("/example.local/Users/bob", MsAdItem.TYPE.USER, "User", "Bob Jones", false);
        add("/example.local/Users/Domain Admins", MsAdItem.TYPE.GROUP, "Security Group - Global", "Designated administrators of the domain", false);
        add("/example.local/Computers/WS-001", MsAdItem.TYPE.COMPUTER, "Computer", "Workstation", false);
        add("/example.local/Sales/carol", MsAdItem.TYPE.USER, "User", "Carol White", false);
        add("/example.local/Sales/Sales Team", MsAdItem.TYPE.GROUP, "Security Group - Global", "Sales staff", false);
        add("/example.local/Sales/partner", MsAdItem.TYPE.CONTACT, "Contact", "External partner", false);
    }

    private void add(String path, MsAdItem.TYPE type, String typeText, String description, boolean container) {
        MsAdItem item = new MsAdItem()
                .setType(type)
                .setTypeText(typeText)
                .setDescription(description)
                .setContainer(container);
        item.setIdentifier(path);
        item.setName(path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1));
        directory.put(path, item);
    }

    /**
     * Lists the children of the request's path (the domains at the root) with the request's filter
     * and paging; returns the id of the finished list operation.
     */
    public String list(ListPathRequest request) throws RtsItemRecoveryServiceException {
        String parent = normalize(request.getPath());
        FlrConstants.LIST_FILTER filter = request.getListFilter() == null ? FlrConstants.LIST_FILTER.NORMAL : request.getListFilter();
        List<RestorableItem> children = new ArrayList<>();
        for (Map.Entry<String, MsAdItem> entry : directory.entrySet()) {
            String path = entry.getKey();
            MsAdItem item = entry.getValue();
            if (!parentOf(path).equals(parent)) {
                continue;
            }
            if ((filter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY && !item.isContainer())
                    || (filter == FlrConstants.LIST_FILTER.NON_CONTAINERS_ONLY && item.isContainer())) {
                continue;
            }
            children.add(item);
        }
        if (!parent.equals(PATH_SEPARATOR) && !directory.containsKey(parent)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }
        int start = request.getStart() == null ? 0 : Math.max(0, Math.min(request.getStart(), children.size()));
        int end = request.getLimit() == null ? children.size() : Math.min(children.size(), start + request.getLimit());
        RestorableItem[] page = children.subList(start, end).toArray(new RestorableItem[0]);
        FlrSessionListResult result = new FlrSessionListResult(page, request.getPath(), true, true,
                FlrConstants.LIST_RESULT.OK, start, page.length, children.size());
        return finish(request.getUuid(), result, page.length);
    }

    /**
     * Collects the properties of the object at the request's path; returns the id of the finished
     * operation, whose result is an extended-info result.
     */
    public String getExtendedInfo(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
        MsAdItem item = directory.get(normalize(request.getPath()));
        if (item == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }
        ItemExtendedInfo info = new ItemExtendedInfo();
        info.getProperties().add(new Property().setName("name").setValue(item.getName()));
        info.getProperties().add(new Property().setName("distinguishedName").setValue(toDistinguishedName(item.getIdentifier())));
        info.getProperties().add(new Property().setName("objectClass").setValue(item.getTypeText()));
        info.getProperties().add(new Property().setName("description").setValue(item.getDescription()));
        return finish(request.getSessionUuid(), new OlrCollectExtendedInfoResult(info), 1);
    }

    /**
     * Recovers the requested objects; when the recovery changes user passwords, each recovered user
     * gets a new random password, returned in the operation's result for the report.
     */
    public String recover(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
        List<MsAdUserInfo> users = new ArrayList<>();
        List<String> items = request.getItems() == null ? List.of() : request.getItems();
        for (String path : items) {
            MsAdItem item = directory.get(normalize(path));
            if (item == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
            }
            if (item.getType() == MsAdItem.TYPE.USER) {
                MsAdUserInfo user = new MsAdUserInfo();
                user.setName(item.getName());
                user.setSamAccountName(item.getName().toLowerCase());
                user.setDistinguishedName(toDistinguishedName(item.getIdentifier()));
                if (request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                    user.setPassword(newPassword());
                }
                users.add(user);
            }
        }
        Result result = request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE
                ? new MsAdItemRecoveryResult(users.toArray(new MsAdUserInfo[0]))
                : null;
        return finish(request.getSessionUuid(), result, items.size());
    }

    public boolean removeOperation(String sessionUuid, String operationId) {
        Map<String, ItemRecoveryOperation> sessionOperations = operations.get(sessionUuid);
        return sessionOperations != null && sessionOperations.remove(operationId) != null;
    }

    public OperationStatus getOperationState(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        return OperationStatus.of(getOperation(sessionUuid, operationId));
    }

    public Result getOperationResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        if (sessionUuid == null || operationId == null) {
            return null;
        }
        return getOperation(sessionUuid, operationId).getResult();
    }

    private ItemRecoveryOperation getOperation(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        Map<String, ItemRecoveryOperation> sessionOperations = operations.get(sessionUuid);
        ItemRecoveryOperation operation = sessionOperations == null ? null : sessionOperations.get(operationId);
        if (operation == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }
        return operation;
    }

    private String finish(String sessionUuid, Object result, long found) {
        Objects.requireNonNull(sessionUuid, "sessionUuid");
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setStarted();
        operation.setResult(result).setFound(found).setSucceeded();
        operations.computeIfAbsent(sessionUuid, k -> new ConcurrentHashMap<>()).put(operation.getId(), operation);
        return operation.getId();
    }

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
        return index <= 0 ? PATH_SEPARATOR : path.substring(0, index);
    }

    /**
     * "/example.local/Sales/carol" gives "CN=carol,OU=Sales,DC=example,DC=local".
     */
    private String toDistinguishedName(String path) {
        String[] parts = path.substring(1).split(PATH_SEPARATOR);
        StringBuilder dn = new StringBuilder();
        for (int i = parts.length - 1; i >= 1; i--) {
            MsAdItem item = directory.get(String.join(PATH_SEPARATOR, List.of(parts).subList(0, i + 1)).replaceFirst("^", PATH_SEPARATOR));
            String prefix = item != null && item.getType() == MsAdItem.TYPE.ORGANIZATIONAL_UNIT ? "OU=" : "CN=";
            dn.append(prefix).append(parts[i]).append(',');
        }
        for (String domainPart : parts[0].split("\\.")) {
            dn.append("DC=").append(domainPart).append(',');
        }
        return dn.substring(0, dn.length() - 1);
    }

    private String newPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
