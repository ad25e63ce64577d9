/*
 * Every read goes through call, which runs a Graph SDK request, retries on 429 or 503 with growing
 * pauses, and wraps other failures in ExchangeGraphServiceException; callOrNullIfNotFound sits on
 * top of it and turns a 404 into null. The Graph client gets its bearer token from getAccessToken
 * through an authentication-provider lambda, and that method caches the token until a minute
 * before it expires. getPermissionList decodes the token's roles claim once and caches the result,
 * and the permission checks compare that list with the lists in Office365LibraryConstants. The
 * token, its expiry and the permissions are shared state, guarded by synchronized methods and
 * cleared by close.
 */
package com.company.product.libs.office365.services.graph.service;

import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetGroupsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetUsersResponse;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.dto.Pair;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.UserNamePasswordParameters;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.AadUserConversationMember;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ConversationMember;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailboxSettings;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ChannelCollectionPage;
import com.microsoft.graph.requests.ConversationMemberCollectionPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.TeamCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import okhttp3.Request;

/**
 * Reads a Microsoft 365 tenant through Microsoft Graph (SDK v5) as an application: users and their
 * mailboxes, groups, OneDrives, SharePoint sites and Teams. It signs in with MSAL (client secret or
 * certificate) at the authority of ExchangeGraphHostInfo and calls the Graph endpoint named there,
 * so a test stand-in can take Microsoft's place. Throttled calls (HTTP 429/503) are retried a few
 * times; when skipThrottledItems is set, an object that stays throttled is skipped (null) instead
 * of failing the whole discovery.
 */
public class ExchangeGraphService implements AutoCloseable {

    /**
     * Counts retries after the first try, so the loop in call makes at most MAX_RETRIES + 1 = 4
     * attempts.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Base pause: call sleeps this value times the attempt number, so 2 s, 4 s, 6 s and 8 s, or 20
     * s in all, when every attempt is throttled.
     */
    private static final long RETRY_DELAY_MS = 2_000;
    /**
     * Fields requested by both getUsers and getUserById, so users from either read are filled the
     * same way; a field not listed here stays null on the returned User.
     */
    private static final String USER_SELECT = "id,displayName,givenName,surname,jobTitle,mail,mobilePhone,officeLocation,"
            + "preferredLanguage,userPrincipalName,businessPhones,userType,accountEnabled,assignedLicenses";

    private final ExchangeGraphHostInfo hostInfo;
    /**
     * Either the holder or its loggers may be null; log and wrap then skip logging.
     */
    private final LoggerInfo loggerInfo;
    /**
     * When true, call returns null for an item that is still throttled after all retries, instead
     * of throwing ExchangeGraphThrottlingException.
     */
    private final boolean skipThrottledItems;
    private final GraphServiceClient<Request> client;
    /**
     * The cached bearer token and the time, in epoch milliseconds, at which it is renewed; set by
     * synchronized getAccessToken and cleared by close, and volatile so other threads see the
     * reset.
     */
    private volatile String accessToken;
    private volatile long accessTokenExpiresAt;
    /**
     * Roles read lazily from the token by getPermissionList; null means not read yet, and an empty
     * list means none are granted.
     */
    private List<String> permissions;

    /**
     * With this constructor, throttled items fail the call instead of being skipped.
     */
    public ExchangeGraphService(final ExchangeGraphHostInfo hostInfo, final LoggerInfo loggerInfo) {
        this(hostInfo, loggerInfo, false);
    }

    public ExchangeGraphService(final ExchangeGraphHostInfo hostInfo, final LoggerInfo loggerInfo, final boolean skipThrottledItems) {
        this.hostInfo = hostInfo;
        this.loggerInfo = loggerInfo;
        this.skipThrottledItems = skipThrottledItems;
        // The SDK asks this provider for a token for each request; a sign-in failure is passed on
        // through the future instead of being thrown from the lambda.
        IAuthenticationProvider authenticationProvider = (URL requestUrl) -> {
            CompletableFuture<String> future = new CompletableFuture<>();
            try {
                future.complete(getAccessToken());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
            return future;
        };
        this.client = GraphServiceClient.builder().authenticationProvider(authenticationProvider).buildClient();
        this.client.setServiceRoot(hostInfo.getGraphEndpoint() + "/" + Office365LibraryConstants.GRAPH_API_VERSION);
    }

    // ---------------------------------------------------------------- sign-in and permissions

    private synchronized String getAccessToken() throws Exception {
        // Reuses the cached token until its early renewal time; the first call, and any call after
        // close, falls through to a new sign-in.
        if (accessToken != null && System.currentTimeMillis() < accessTokenExpiresAt) {
            return accessToken;
        }
        IClientCredential credential;
        CertificateInfo certificateInfo = hostInfo.getCertificateInfo();
        // A certificate, when present, takes precedence over the client secret; CertificateUtils
        // turns the key-store bytes and password into the private key and certificate pair handed
        // to MSAL.
        if (certificateInfo != null) {
            Pair<PrivateKey, X509Certificate> pair = CertificateUtils.getCertificateInfo(
                    certificateInfo.getCertificateData(), certificateInfo.getPassword());
            credential = ClientCredentialFactory.createFromCertificate(pair.getOne(), pair.getTwo());
        } else {
            credential = ClientCredentialFactory.createFromSecret(hostInfo.getClientSecret());
        }
        // A new MSAL application is built each time the token is renewed; authority validation is
        // off, and instance discovery is used only when isPublicCloud holds.
        ConfidentialClientApplication app = ConfidentialClientApplication.builder(hostInfo.getClientId(), credential)
                .authority(hostInfo.getAuthority())
                .validateAuthority(false)
                .instanceDiscovery(isPublicCloud())
                .build();
        IAuthenticationResult result = app.acquireToken(ClientCredentialParameters
                .builder(Collections.singleton(hostInfo.getGraphEndpoint() + "/.default"))
                .build()).get();
        // A token that expires at time T is reused until T minus 60,000 ms; after that, the next
        // request signs in again.
        accessToken = result.accessToken();
        // Renew a minute before it expires.
        accessTokenExpiresAt = result.expiresOnDate().getTime() - 60_000;
        return accessToken;
    }

    /**
     * Whether the sign-in is Microsoft's own; only there may MSAL ask Microsoft's instance discovery about the
     * authority (another login endpoint, e.g. a stand-in, is not known to it).
     */
    private boolean isPublicCloud() {
        return hostInfo.getAuthority().startsWith(Office365LibraryConstants.DEFAULT_LOGIN_ENDPOINT);
    }

    /**
     * The application permissions (app roles) granted to the application, as listed in the
     * "roles" claim of its access token. Empty when none are granted.
     */
    public synchronized List<String> getPermissionList() throws ExchangeGraphServiceException {
        // Cached after the first successful read; close clears it, and a failure leaves it null,
        // so the next call tries again.
        if (permissions != null) {
            return permissions;
        }
        try {
            String token = getAccessToken();
            // A JWT has the form header.payload.signature; only the middle part, which is
            // base64url-encoded, is decoded to read the claims.
            String[] parts = token.split("\\.");
            List<String> result = new ArrayList<>();
            // A token with fewer than two parts gives an empty list rather than an error.
            if (parts.length >= 2) {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
                // A missing or non-array roles claim also gives an empty list; a claim such as
                // {"roles":["User.Read.All","Mail.ReadWrite"]} gives those two names in that
                // order.
                if (claims.has("roles") && claims.get("roles").isJsonArray()) {
                    for (JsonElement role : claims.getAsJsonArray("roles")) {
                        result.add(role.getAsString());
                    }
                }
            }
            permissions = result;
            log("Graph permissions of client " + hostInfo.getClientId() + ": " + result);
            return permissions;
        } catch (Throwable t) {
            // Any failure, from sign-in to JSON parsing, is reported as a sign-in failure that
            // wraps the original cause.
            throw new ExchangeGraphServiceException("Cannot sign in to Microsoft 365: " + t.getMessage(), t);
        }
    }

    /**
     * True only when every required name is granted, either directly or through its ReadWrite
     * form; an empty required list gives true.
     */
    private boolean hasAll(List<String> required) throws ExchangeGraphServiceException {
        List<String> granted = getPermissionList();
        for (String permission : required) {
            // A ReadWrite grant covers the Read permission of the same resource.
            if (!granted.contains(permission) && !granted.contains(permission.replace(".Read.", ".ReadWrite."))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each check here and below loads the permission list on first use, so it may sign in and can
     * fail with ExchangeGraphServiceException.
     */
    public boolean hasUserMailboxPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
    }

    public boolean hasGroupMailboxPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
    }

    public boolean hasOneDrivePermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
    }

    public boolean hasSharePointPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
    }

    public boolean hasTeamPermissions() throws ExchangeGraphServiceException {
        return hasAll(Office365LibraryConstants.TEAM_PERMISSIONS);
    }

    /**
     * Checks that the user name and password (needed for SharePoint) sign in to the tenant with
     * this application. Fails with the sign-in error otherwise.
     */
    public void checkOAuth2ClientCredentialToken(final String username, final String password, final String tenantId,
                                                 final String clientId, final String clientSecret,
                                                 final PrivateKey privateKey, final X509Certificate certificate)
            throws ExchangeGraphServiceException {
        // Uses the username-password flow with a separate public client, at the configured
        // authority with its tenant id replaced by tenantId.
        try {
            PublicClientApplication app = PublicClientApplication.builder(clientId)
                    .authority(hostInfo.getAuthority().replace(hostInfo.getTenantId(), tenantId))
                    .validateAuthority(false)
                    .instanceDiscovery(isPublicCloud())
                    .build();
            // Only success matters: the token is discarded, and the call throws when MSAL rejects
            // the credentials.
            app.acquireToken(UserNamePasswordParameters.builder(
                    Collections.singleton(hostInfo.getGraphEndpoint() + "/.default"), username, password.toCharArray())
                    .build()).get();
        } catch (Throwable t) {
            // MSAL's future wraps its error, so the cause carries the real sign-in message; a
            // throwable without a cause is reported itself.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            throw new ExchangeGraphServiceException("User " + username + " cannot sign in: " + cause.getMessage(), cause);
        }
    }

    // ---------------------------------------------------------------- users and mailboxes

    public GetUsersResponse getUsers() throws ExchangeGraphServiceException {
        // Reads every page with up to 999 users per page, following next-page links until none is
        // left; a retry in call reruns this whole lambda, so the list starts empty and earlier
        // pages are fetched again.
        return call("users", () -> {
            List<User> users = new ArrayList<>();
            UserCollectionPage page = client.users().buildRequest().select(USER_SELECT).top(999).get();
            while (page != null) {
                users.addAll(page.getCurrentPage());
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return new GetUsersResponse(users);
        });
    }

    /**
     * The user, or null when there is none with that id.
     */
    public User getUserById(final String userId) throws ExchangeGraphServiceException {
        // Null for an unknown id; with skipThrottledItems it is also null when throttling outlasts
        // the retries, so null alone does not prove the user is absent.
        return callOrNullIfNotFound("user " + userId, () -> client.users(userId).buildRequest().select(USER_SELECT).get());
    }

    /**
     * Graph's mailbox purpose of the user (user, linked, shared, room, equipment, others), or null
     * when the user has no mailbox.
     */
    public String getMailboxType(final String userId) throws ExchangeGraphServiceException {
        // Only mailboxSettings is selected; a 404, missing settings and a missing purpose all give
        // null.
        User user = callOrNullIfNotFound("mailbox settings of " + userId,
                () -> client.users(userId).buildRequest().select("id,mailboxSettings").get());
        MailboxSettings settings = user == null ? null : user.mailboxSettings;
        if (settings == null || settings.userPurpose == null) {
            return null;
        }
        // The enum name is lower-cased, so SHARED gives "shared"; the SDK's catch-all
        // UNKNOWN_FUTURE_VALUE maps to "unknown".
        String purpose = settings.userPurpose.name().toLowerCase();
        return "unknown_future_value".equals(purpose) ? "unknown" : purpose;
    }

    /**
     * Mailbox type by user id, for the users that have a mailbox.
     */
    public Map<String, String> getMailboxTypeMap(final List<String> userIds) throws ExchangeGraphServiceException, IOException {
        // Calls Graph once per id, in order; ids whose type is null (no mailbox, not found, or
        // skipped as throttled) get no entry, and a duplicate id overwrites the same entry.
        Map<String, String> result = new HashMap<>();
        for (String userId : userIds) {
            String type = getMailboxType(userId);
            if (type != null) {
                result.put(userId, type);
            }
        }
        return result;
    }

    /**
     * False when Exchange refuses REST (Graph) access to the mailbox, e.g. an on-premises or
     * inactive mailbox.
     */
    public boolean isMailboxEnabledForRestApi(final String userId) throws ExchangeGraphServiceException {
        try {
            // Probes with a small read, the inbox's id only; it does not go through call, so a
            // throttled probe is not retried and is thrown wrapped as an error.
            client.users(userId).mailFolders("inbox").buildRequest().select("id").get();
            return true;
        } catch (GraphServiceException e) {
            String message = String.valueOf(e.getMessage());
            // Either of these two error codes, or a 404, means the mailbox cannot be read through
            // Graph; any other Graph error is wrapped and thrown.
            if (message.contains("MailboxNotEnabledForRESTAPI") || message.contains("MailboxNotSupportedForRESTAPI")
                    || e.getResponseCode() == 404) {
                return false;
            }
            throw wrap("mailbox of " + userId, e);
        } catch (Throwable t) {
            throw wrap("mailbox of " + userId, t);
        }
    }

    /**
     * The mail folders of the user's mailbox, every folder after its parent folder.
     */
    public List<MailFolder> getMailFolders(final String userId) throws ExchangeGraphServiceException {
        // Breadth-first walk: once the top-level pages run out, the loop reads the child folders
        // of the listed folders in list order, so each folder is added after its parent. A
        // throttling retry restarts the walk from the top.
        return call("mail folders of " + userId, () -> {
            List<MailFolder> folders = new ArrayList<>();
            MailFolderCollectionPage page = client.users(userId).mailFolders().buildRequest().top(999).get();
            // next points at the first folder whose children have not been read yet; the loop ends
            // when no next page is left and every listed folder has had its children read.
            for (int next = 0; page != null; ) {
                folders.addAll(page.getCurrentPage());
                if (page.getNextPage() != null) {
                    page = page.getNextPage().buildRequest().get();
                } else if (next < folders.size()) {
                    // For example, top-level Inbox and Sent, then Inbox's child A, give the order
                    // Inbox, Sent, A, followed by A's children. Each folder, even one without
                    // children, costs one request here.
                    page = client.users(userId).mailFolders(folders.get(next++).id).childFolders().buildRequest().top(999).get();
                } else {
                    page = null;
                }
            }
            return folders;
        });
    }

    // ---------------------------------------------------------------- groups

    /**
     * The Microsoft 365 (unified) groups of the tenant.
     */
    public GetGroupsResponse getGroups() throws ExchangeGraphServiceException {
        return call("groups", () -> {
            List<Group> groups = new ArrayList<>();
            // The filter keeps only unified groups; the selected fields include groupTypes and
            // resourceProvisioningOptions, which Graph uses to mark groups that back a team.
            GroupCollectionPage page = client.groups().buildRequest()
                    .filter("groupTypes/any(c:c eq 'Unified')")
                    .select("id,displayName,mail,mailEnabled,description,groupTypes,resourceProvisioningOptions")
                    .top(999).get();
            while (page != null) {
                groups.addAll(page.getCurrentPage());
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return new GetGroupsResponse(groups);
        });
    }

    public Group getGroupById(final String groupId) throws ExchangeGraphServiceException {
        // Null on a 404; no fields are selected, so Graph's default group fields come back, unlike
        // in getGroups.
        return callOrNullIfNotFound("group " + groupId, () -> client.groups(groupId).buildRequest().get());
    }

    /**
     * Whether the group has at least one member; a read skipped as throttled counts as having one.
     */
    public boolean isGroupContainsMember(final String groupId) throws ExchangeGraphServiceException {
        return !Boolean.FALSE.equals(call("members of group " + groupId, () -> {
            // Requests one member only, so a large group costs one small page; a null page counts
            // as empty.
            DirectoryObjectCollectionWithReferencesPage page = client.groups(groupId).members().buildRequest().top(1).get();
            return page != null && !page.getCurrentPage().isEmpty();
        }));
    }

    /**
     * The ids of the root sites of the given groups (groups without a site are left out).
     */
    public List<String> getGroupSharePointSiteIds(final List<String> groupIds) throws ExchangeGraphServiceException {
        List<String> siteIds = new ArrayList<>();
        for (String groupId : groupIds) {
            // One call per group; a 404, a site without an id, or a throttled skip leaves the
            // group out, so the result can be shorter than groupIds and does not line up with it
            // by index.
            Site site = callOrNullIfNotFound("site of group " + groupId, () -> client.groups(groupId).sites("root").buildRequest().get());
            if (site != null && site.id != null) {
                siteIds.add(site.id);
            }
        }
        return siteIds;
    }

    // ---------------------------------------------------------------- OneDrive

    /**
     * The user's OneDrive, or null when the user has none (no licence or not provisioned).
     */
    public Drive getOneDrive(final String userId) throws ExchangeGraphServiceException {
        // Through callOrNullIfNotFound, a 404 becomes null; any other error is thrown wrapped.
        return callOrNullIfNotFound("OneDrive of " + userId, () -> client.users(userId).drive().buildRequest().get());
    }

    public Drive getUserOneDriveById(final String driveId) throws ExchangeGraphServiceException {
        return callOrNullIfNotFound("drive " + driveId, () -> client.drives(driveId).buildRequest().get());
    }

    public Drive getGroupOneDriveById(final String groupId) throws ExchangeGraphServiceException {
        return callOrNullIfNotFound("drive of group " + groupId, () -> client.groups(groupId).drive().buildRequest().get());
    }

    /**
     * Both existence checks treat a throttled skip as no drive, because both cases come back as
     * null.
     */
    public boolean isUserOneDriveExist(final String userId) throws ExchangeGraphServiceException {
        return getOneDrive(userId) != null;
    }

    public boolean isGroupOneDriveExist(final String groupId) throws ExchangeGraphServiceException {
        return getGroupOneDriveById(groupId) != null;
    }

    // ---------------------------------------------------------------- SharePoint

    /**
     * The top-level sites (site collections) of the tenant. The user name and password, the
     * licensed users and the host info are what the SharePoint REST path needs; Graph lists the
     * sites for the application alone.
     */
    public GetSharePointsResponse getSharePointSites(final String username, final String password,
                                                     final List<String> licensedUserIds,
                                                     final ExchangeGraphHostInfo exchangeGraphHostInfo)
            throws ExchangeGraphServiceException {
        // The username, password, licensed user ids and host info parameters are not read here;
        // the listing uses only the application's Graph client.
        return call("sites", () -> {
            List<Site> sites = new ArrayList<>();
            List<Option> options = new ArrayList<>();
            // The query option search=* asks Graph to list sites across the tenant.
            options.add(new QueryOption("search", "*"));
            SiteCollectionPage page = client.sites().buildRequest(options).get();
            Set<String> seen = new LinkedHashSet<>();
            while (page != null) {
                for (Site site : page.getCurrentPage()) {
                    // Sites without an id are left out; LinkedHashSet.add returns false for an id
                    // seen on an earlier page, so the first copy is kept in Graph's order.
                    if (site.id != null && seen.add(site.id)) {
                        sites.add(site);
                    }
                }
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return new GetSharePointsResponse(sites);
        });
    }

    public Site getSharePointById(final String siteId) throws ExchangeGraphServiceException {
        // Unlike isSharePointSiteExist, a 404 here is thrown as ExchangeGraphServiceException
        // rather than returned as null.
        return call("site " + siteId, () -> client.sites(siteId).buildRequest().get());
    }

    public boolean isSharePointSiteExist(final String siteId) throws ExchangeGraphServiceException {
        // Selects only id to keep the probe small; a throttled skip also reads as the site not
        // existing.
        return callOrNullIfNotFound("site " + siteId, () -> client.sites(siteId).buildRequest().select("id").get()) != null;
    }

    /**
     * The direct subsites of a site.
     */
    public List<Site> getSubSites(final String siteId) throws ExchangeGraphServiceException {
        return call("subsites of " + siteId, () -> {
            List<Site> sites = new ArrayList<>();
            // Reads only direct children; deeper levels need another getSubSites call for each
            // child.
            SiteCollectionPage page = client.sites(siteId).sites().buildRequest().get();
            while (page != null) {
                sites.addAll(page.getCurrentPage());
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return sites;
        });
    }

    /**
     * The default document library of a site, or null when it has none.
     */
    public Drive getSiteDrive(final String siteId) throws ExchangeGraphServiceException {
        // A 404 gives null; any other error is thrown wrapped.
        return callOrNullIfNotFound("drive of site " + siteId, () -> client.sites(siteId).drive().buildRequest().get());
    }

    // ---------------------------------------------------------------- Teams

    public List<Team> getTeams() throws ExchangeGraphServiceException {
        return call("teams", () -> {
            List<Team> teams = new ArrayList<>();
            // Reads all pages with Graph's default page size; with skipThrottledItems, an
            // exhausted retry returns null for the whole list rather than a partial one, and the
            // same holds for every list read through call.
            TeamCollectionPage page = client.teams().buildRequest().get();
            while (page != null) {
                teams.addAll(page.getCurrentPage());
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return teams;
        });
    }

    public Team getTeamById(final String teamId) throws ExchangeGraphServiceException {
        // A 404 is thrown, not turned into null; isTeamExist is the method that tests for
        // presence.
        return call("team " + teamId, () -> client.teams(teamId).buildRequest().get());
    }

    public boolean isTeamExist(final String teamId) throws ExchangeGraphServiceException {
        // Reads the whole team just to test presence; null from a 404 or from a throttled skip
        // both give false.
        return callOrNullIfNotFound("team " + teamId, () -> client.teams(teamId).buildRequest().get()) != null;
    }

    public List<Channel> getChannelsOfTeam(final String teamId) throws ExchangeGraphServiceException {
        return call("channels of team " + teamId, () -> {
            List<Channel> channels = new ArrayList<>();
            ChannelCollectionPage page = client.teams(teamId).channels().buildRequest().get();
            while (page != null) {
                channels.addAll(page.getCurrentPage());
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return channels;
        });
    }

    /**
     * The user ids of the team's members that have a mailbox of type "user" in the given map (the
     * members that use a licence).
     */
    public List<String> getMembersOfTeam(final String teamId, final Map<String, String> mailboxTypeMap)
            throws ExchangeGraphServiceException {
        return call("members of team " + teamId, () -> {
            List<String> members = new ArrayList<>();
            // Members are read page by page with Graph's default page size, and each page is
            // filtered as it arrives.
            ConversationMemberCollectionPage page = client.teams(teamId).members().buildRequest().get();
            while (page != null) {
                for (ConversationMember member : page.getCurrentPage()) {
                    // Only members backed by a directory user with a non-null userId count; other
                    // member kinds are ignored.
                    if (member instanceof AadUserConversationMember aadMember && aadMember.userId != null) {
                        String type = mailboxTypeMap == null ? null : mailboxTypeMap.get(aadMember.userId);
                        // A null or empty map turns off filtering and keeps every such member;
                        // otherwise only ids mapped to "user" stay, so a member mapped to
                        // "shared", or missing from the map, is dropped.
                        if (mailboxTypeMap == null || mailboxTypeMap.isEmpty() || "user".equals(type)) {
                            members.add(aadMember.userId);
                        }
                    }
                }
                page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
            }
            return members;
        });
    }

    // ---------------------------------------------------------------- plumbing

    private <T> T call(final String what, final Supplier<T> call) throws ExchangeGraphServiceException {
        // Holds the last throttling error, so the final exception can carry it as its cause.
        GraphServiceException last = null;
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            try {
                // Each try reruns the whole supplier, including every page request inside it.
                return call.get();
            } catch (GraphServiceException e) {
                // Only 429 and 503 are retried; any other Graph status is wrapped and thrown at
                // once.
                if (e.getResponseCode() != 429 && e.getResponseCode() != 503) {
                    throw wrap(what, e);
                }
                last = e;
                log("Graph throttled the reading of " + what + ", attempt " + (attempt + 1));
                try {
                    // Linear backoff: attempt 0 waits 2 s and attempt 3 waits 8 s; a wait also
                    // follows the last try before giving up.
                    Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying; the item is then skipped or
                    // reported as throttled, the same as when the retries run out.
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (Throwable t) {
                // Any other throwable is wrapped and thrown without a retry.
                throw wrap(what, t);
            }
        }
        // Reached only after throttling; the returned null and the log line are then the only
        // signs of the skip.
        if (skipThrottledItems) {
            log("Skipping throttled " + what);
            return null;
        }
        throw new ExchangeGraphThrottlingException("Microsoft Graph throttled the reading of " + what, last);
    }

    private <T> T callOrNullIfNotFound(final String what, final Supplier<T> call) throws ExchangeGraphServiceException {
        try {
            return call(what, call);
        } catch (ExchangeGraphServiceException e) {
            // call returns a 404 already wrapped, so the cause is unpacked here; any other
            // failure, throttling included, is rethrown.
            if (e.getCause() instanceof GraphServiceException gse && gse.getResponseCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    private ExchangeGraphServiceException wrap(final String what, final Throwable t) {
        if (loggerInfo != null && loggerInfo.getExceptionLogger() != null) {
            loggerInfo.getExceptionLogger().error("Graph call failed: " + what, t);
        }
        // An ExchangeGraphServiceException is returned as it is; anything else gets a "Cannot
        // read" message with the original as its cause. The failure is logged in both cases.
        return t instanceof ExchangeGraphServiceException e ? e
                : new ExchangeGraphServiceException("Cannot read " + what + ": " + t.getMessage(), t);
    }

    private void log(final String message) {
        if (loggerInfo != null && loggerInfo.getLogger() != null) {
            // Logs at info level only; a null loggerInfo or logger silences it.
            loggerInfo.getLogger().info(message);
        }
    }

    @Override
    public void close() {
        // The Graph client holds no connection of its own beyond OkHttp's shared pool; the token
        // is dropped so a closed service cannot be reused with it.
        accessToken = null;
        // With both caches empty, the next token or permission request signs in again.
        permissions = null;
    }
}
