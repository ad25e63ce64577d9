/*
 * Runs the OAuth device-code sign-in against the login endpoint, then uses the admin's token for
 * Microsoft Graph REST calls that give an application permissions on Graph. Callers first call
 * generateDeviceCode and show its user code. They then poll getAccessToken with the device code
 * until it stops answering pending. The token it returns becomes the request's access token for
 * grantNewPermission or grantExistingPermission. Both grant paths look up Graph's own service
 * principal, map permission names to its app role ids, and post the role assignments the
 * application's service principal lacks. All traffic goes through one shared HttpClient: Graph
 * calls through graph(), login calls through postForm().
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.dto.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sets up the application that reads a Microsoft 365 tenant, on behalf of a tenant admin: the
 * admin signs in with a device code, and with the admin's Graph token the application is
 * registered (or found), given a secret or certificate, and granted the application permissions
 * of the chosen services (admin consent through app role assignments). Endpoints follow the
 * system properties "office365.graph.endpoint" and "office365.login.endpoint".
 */
@Service
public class Office365PermissionService {

    /** Well-known application id of Microsoft Graph, whose app roles are the permissions. */
    private static final String GRAPH_APP_ID = "00000003-0000-0000-c000-000000000000";

    /**
     * Setting naming the public client (application id) used for the admin's device sign-in. It is no console
     * setting: it is read from the product settings, else from the installation settings (userdata/settings.properties).
     */
    private static final String DEVICE_CODE_CLIENT_ID_SETTING = "system.ms365.device.code.client.id";

    /**
     * Receives failures of both grant methods and the warning about permission names Graph does
     * not offer.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Product settings, read first by getDeviceCodeClientId; the installation settings below are
     * only the fallback.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    /**
     * Handed to Office365Utils to load the stored certificate when the request asks for
     * certificate authentication.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * One client shared by every call of this singleton; the 30 seconds limit only the connection,
     * and each request sets its own 60-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    // ------------------------------------------------------------------ device sign-in

    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryServiceException {
        // The scope asks for every Graph permission the public client already has (/.default) plus
        // offline_access; loginEndpoint always ends in a slash, so the path is appended directly.
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("client_id", getDeviceCodeClientId());
            form.put("scope", graphEndpoint() + "/.default offline_access");
            JsonObject json = postForm(loginEndpoint() + "organizations/oauth2/v2.0/devicecode", form);
            // postForm does not look at the status code, so a failed request is recognised by the
            // error field of the JSON body.
            if (json.has("error")) {
                throw new Office365DiscoveryServiceException(string(json, "error_description"));
            }
            // A missing expires_in becomes 0 and a missing interval becomes 5, the seconds the
            // caller should wait between getAccessToken polls.
            return new GenerateDeviceCodeResponseDto()
                    .setUserCode(string(json, "user_code"))
                    .setDeviceCode(string(json, "device_code"))
                    .setVerificationUri(string(json, "verification_uri"))
                    .setMessage(string(json, "message"))
                    .setExpiresIn(json.has("expires_in") ? json.get("expires_in").getAsLong() : 0)
                    .setInterval(json.has("interval") ? json.get("interval").getAsLong() : 5);
        } catch (Office365DiscoveryServiceException e) {
            // Rethrown unchanged so the error description is not wrapped a second time by the
            // catch-all below.
            throw e;
        } catch (Throwable t) {
            // I/O errors, interruption and a body that is not a JSON object all end up wrapped
            // here.
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Pending while the admin has not finished signing in; then the token and the admin's tenant.
     */
    public GetAccessTokenResponseDto getAccessToken(final String deviceCode) throws Office365DiscoveryServiceException {
        // Each call is one poll of the token endpoint with the device-code grant; the caller
        // repeats it until the answer is no longer pending.
        try {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            form.put("client_id", getDeviceCodeClientId());
            form.put("device_code", deviceCode);
            JsonObject json = postForm(loginEndpoint() + "organizations/oauth2/v2.0/token", form);
            if (json.has("error")) {
                String error = string(json, "error");
                // Both codes mean polling goes on: authorization_pending while the admin has not
                // finished, slow_down when polls come too fast. Any other error code is returned
                // as an error message, not thrown.
                if ("authorization_pending".equals(error) || "slow_down".equals(error)) {
                    return new GetAccessTokenResponseDto().setPending(true);
                }
                return new GetAccessTokenResponseDto().setErrorMessage(string(json, "error_description"));
            }
            String token = string(json, "access_token");
            // The tenant id is read from the token's own tid claim without checking the signature;
            // a token without a payload segment gives a null tenant.
            return new GetAccessTokenResponseDto().setAccessToken(token).setTenantId(string(tokenClaims(token), "tid"));
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    // ------------------------------------------------------------------ permission grants

    /**
     * Registers a new application named after the request, gives it a secret (or the stored
     * certificate) and grants it the permissions of the chosen services.
     */
    public GrantPermissionsResponse grantNewPermission(final GrantPermissionsRequest request) throws Office365DiscoveryServiceException {
        // Order matters: Graph's role ids are needed to build the registration, the created
        // application's ids are needed for the secret and the service principal, and that
        // principal is needed for the assignments.
        try {
            String token = request.getAccessToken();
            JsonObject graphSp = getGraphServicePrincipal(token);
            // Maps each role's value (the permission name) to its role id, the id that
            // requiredResourceAccess and the assignments both need.
            Map<String, String> roleIds = appRoleIds(graphSp);
            List<String> permissions = requiredPermissions(request);

            JsonObject application = new JsonObject();
            application.addProperty("displayName", request.getName());
            // AzureADMyOrg makes the registration single-tenant, usable only in the admin's
            // tenant.
            application.addProperty("signInAudience", "AzureADMyOrg");
            JsonArray resourceAccess = new JsonArray();
            // Names Graph does not offer are skipped here and warned about later by assignRoles.
            // requiredResourceAccess only records the wanted application permissions (type Role);
            // the consent itself comes from the app role assignments made afterwards.
            for (String permission : permissions) {
                String roleId = roleIds.get(permission);
                if (roleId != null) {
                    JsonObject access = new JsonObject();
                    access.addProperty("id", roleId);
                    access.addProperty("type", "Role");
                    resourceAccess.add(access);
                }
            }
            JsonObject required = new JsonObject();
            required.addProperty("resourceAppId", GRAPH_APP_ID);
            required.add("resourceAccess", resourceAccess);
            JsonArray requiredArray = new JsonArray();
            requiredArray.add(required);
            application.add("requiredResourceAccess", requiredArray);

            // With certificate authentication the certificate's public part goes into the
            // registration itself; otherwise a client secret is added after creation.
            boolean certificate = GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType());
            if (certificate) {
                application.add("keyCredentials", keyCredentials(request.getClientCertificateVid()));
            }
            // The answer carries both ids: id is the object id that addPassword needs, appId is
            // the client id used for sign-in and for the service principal.
            JsonObject created = graph("POST", "/applications", token, application);
            String appObjectId = string(created, "id");
            String clientId = string(created, "appId");

            String secret = null;
            if (!certificate) {
                JsonObject passwordCredential = new JsonObject();
                JsonObject body = new JsonObject();
                passwordCredential.addProperty("displayName", request.getName());
                body.add("passwordCredential", passwordCredential);
                // Graph returns the generated secret text in this answer; it reaches the caller
                // only through the response's client secret.
                secret = string(graph("POST", "/applications/" + appObjectId + "/addPassword", token, body), "secretText");
            }
            // A freshly created application has no service principal yet, and app role assignments
            // are made on service principals, so one is created here.
            JsonObject sp = ensureServicePrincipal(token, clientId);
            assignRoles(token, string(sp, "id"), string(graphSp, "id"), roleIds, permissions);

            // The tenant falls back to the token's tid claim when the request gives none.
            return new GrantPermissionsResponse()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId() != null ? request.getTenantId() : string(tokenClaims(token), "tid"))
                    .setClientId(clientId)
                    .setClientSecret(secret)
                    .setClientCertificateVid(certificate ? request.getClientCertificateVid() : null);
        } catch (Throwable t) {
            // Failures are not thrown: they are alerted and returned as a response carrying the
            // message, so an application already created stays registered in the tenant.
            alerter.error(t);
            return new GrantPermissionsResponse(t.getMessage());
        }
    }

    /**
     * Grants the permissions of the chosen services to the existing application of the request.
     */
    public GrantPermissionsResponse grantExistingPermission(final GrantPermissionsRequest request) throws Office365DiscoveryServiceException {
        // Same grant steps as grantNewPermission, but nothing is registered and no credential is
        // made; the request's secret and certificate vid are passed back as given.
        try {
            String token = request.getAccessToken();
            JsonObject graphSp = getGraphServicePrincipal(token);
            Map<String, String> roleIds = appRoleIds(graphSp);
            // Creates the service principal when the existing application has none yet, so the
            // assignments below have a principal to go on.
            JsonObject sp = ensureServicePrincipal(token, request.getClientId());
            assignRoles(token, string(sp, "id"), string(graphSp, "id"), roleIds, requiredPermissions(request));
            return new GrantPermissionsResponse()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId() != null ? request.getTenantId() : string(tokenClaims(token), "tid"))
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificateVid(request.getClientCertificateVid());
        } catch (Throwable t) {
            alerter.error(t);
            return new GrantPermissionsResponse(t.getMessage());
        }
    }

    /**
     * A LinkedHashSet removes names shared by several services while keeping first-seen order.
     * Example: EXCHANGE_ONLINE plus EXCHANGE_ONLINE_GROUP both add OPTIONAL_MAILBOX_PERMISSIONS,
     * yet each of its names is listed once. A null service list gives an empty list, and so no
     * assignments.
     */
    private List<String> requiredPermissions(final GrantPermissionsRequest request) {
        Set<String> permissions = new LinkedHashSet<>();
        if (request.getDiscoveryServices() != null) {
            for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE service : request.getDiscoveryServices()) {
                // A service without a case here adds no permissions.
                switch (service) {
                    case EXCHANGE_ONLINE -> {
                        permissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
                        permissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    }
                    case EXCHANGE_ONLINE_GROUP -> {
                        permissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
                        permissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    }
                    case ONE_DRIVE -> permissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
                    case SHARE_POINT -> permissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
                    case TEAM -> permissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
                }
            }
        }
        return new ArrayList<>(permissions);
    }

    /**
     * Opens the stored certificate with its stored password and sends only the public X.509
     * certificate, DER-encoded and Base64, as a Verify key; the private key of the pair stays
     * local.
     */
    private JsonArray keyCredentials(final String certificateVid) throws Exception {
        CertificateInfo info = Office365Utils.getCertificateInfo(gr, certificateVid);
        // A missing certificate stops the grant before anything is created in the tenant.
        if (info == null) {
            throw new Office365DiscoveryServiceException("Certificate not found: " + certificateVid);
        }
        Pair<PrivateKey, X509Certificate> pair = CertificateUtils.getCertificateInfo(info.getCertificateData(), info.getPassword());
        JsonObject key = new JsonObject();
        key.addProperty("type", "AsymmetricX509Cert");
        key.addProperty("usage", "Verify");
        key.addProperty("key", Base64.getEncoder().encodeToString(pair.getTwo().getEncoded()));
        JsonArray keys = new JsonArray();
        keys.add(key);
        return keys;
    }

    /**
     * The filter expression is form-encoded by enc, so its spaces become + and its quotes
     * percent-escapes.
     */
    private JsonObject getGraphServicePrincipal(final String token) throws Exception {
        JsonObject result = graph("GET", "/servicePrincipals?$filter=" + enc("appId eq '" + GRAPH_APP_ID + "'"), token, null);
        JsonArray values = result.getAsJsonArray("value");
        // Without Graph's service principal no permission can be assigned, so this is an error
        // rather than an empty result.
        if (values == null || values.isEmpty()) {
            throw new Office365DiscoveryServiceException("Microsoft Graph service principal not found in the tenant");
        }
        return values.get(0).getAsJsonObject();
    }

    /**
     * Roles with the same value keep the last id; a role without a value lands under a null key.
     */
    private static Map<String, String> appRoleIds(final JsonObject graphSp) {
        Map<String, String> roleIds = new LinkedHashMap<>();
        JsonArray roles = graphSp.getAsJsonArray("appRoles");
        if (roles != null) {
            for (JsonElement role : roles) {
                JsonObject r = role.getAsJsonObject();
                roleIds.put(string(r, "value"), string(r, "id"));
            }
        }
        return roleIds;
    }

    /**
     * Uses the first service principal whose appId matches, and creates one only when the filter
     * finds none.
     */
    private JsonObject ensureServicePrincipal(final String token, final String clientId) throws Exception {
        JsonObject found = graph("GET", "/servicePrincipals?$filter=" + enc("appId eq '" + clientId + "'"), token, null);
        JsonArray values = found.getAsJsonArray("value");
        if (values != null && !values.isEmpty()) {
            return values.get(0).getAsJsonObject();
        }
        JsonObject body = new JsonObject();
        body.addProperty("appId", clientId);
        return graph("POST", "/servicePrincipals", token, body);
    }

    private void assignRoles(final String token, final String spId, final String graphSpId, final Map<String, String> roleIds,
                             final List<String> permissions) throws Exception {
        // Reads the role ids the principal already holds, so that running the grant again posts
        // nothing twice.
        JsonObject existing = graph("GET", "/servicePrincipals/" + spId + "/appRoleAssignments", token, null);
        Set<String> assigned = new LinkedHashSet<>();
        JsonArray values = existing.getAsJsonArray("value");
        if (values != null) {
            for (JsonElement v : values) {
                assigned.add(string(v.getAsJsonObject(), "appRoleId"));
            }
        }
        // Names that Graph's roles lack are warned about once, as a list, and then skipped by the
        // loop.
        List<String> missing = permissions.stream().filter(p -> !roleIds.containsKey(p)).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            alerter.warn("Microsoft Graph does not offer the permissions " + missing);
        }
        for (String permission : permissions) {
            String roleId = roleIds.get(permission);
            // Example: with permissions [A, B, C], where C has no role id and A's id is already
            // assigned, only B is posted.
            if (roleId == null || assigned.contains(roleId)) {
                continue;
            }
            JsonObject body = new JsonObject();
            // principalId is the application's service principal, which receives the permission;
            // resourceId is Graph's service principal, which owns the role.
            body.addProperty("principalId", spId);
            body.addProperty("resourceId", graphSpId);
            body.addProperty("appRoleId", roleId);
            graph("POST", "/servicePrincipals/" + spId + "/appRoleAssignments", token, body);
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private String getDeviceCodeClientId() throws Exception {
        // A blank product setting counts as unset, so the installation setting is tried next.
        String clientId = settingsService.getStringValue(DEVICE_CODE_CLIENT_ID_SETTING, null);
        if (clientId == null || clientId.isBlank()) {
            clientId = userdataSettingsService.getValue(DEVICE_CODE_CLIENT_ID_SETTING);
        }
        if (clientId == null || clientId.isBlank()) {
            // Both sign-in calls fail here, before any request, when neither place names a client.
            throw new Office365DiscoveryServiceException("No application is set for the device sign-in (" + DEVICE_CODE_CLIENT_ID_SETTING + ")");
        }
        return clientId.trim();
    }

    private static String graphEndpoint() {
        String endpoint = System.getProperty("office365.graph.endpoint", Office365LibraryConstants.DEFAULT_GRAPH_ENDPOINT);
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private static String loginEndpoint() {
        String endpoint = System.getProperty("office365.login.endpoint", Office365LibraryConstants.DEFAULT_LOGIN_ENDPOINT);
        // Ensures one trailing slash because callers append "organizations/..." directly.
        return endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    /**
     * The path must start with "/" and carry its query already encoded; the URL is the endpoint,
     * "/", the API version, then the path.
     */
    private JsonObject graph(final String method, final String path, final String token, final JsonObject body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(graphEndpoint() + "/" + Office365LibraryConstants.GRAPH_API_VERSION + path))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json");
        // GET is sent with an empty body through the same method() call, so one path serves both
        // GET and POST.
        builder = body == null ? builder.method(method, HttpRequest.BodyPublishers.noBody())
                : builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
        HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or more, redirects included, becomes an exception carrying method,
        // path, status and body.
        if (response.statusCode() >= 300) {
            throw new Office365DiscoveryServiceException("Microsoft Graph " + method + " " + path + " failed: "
                    + response.statusCode() + " " + response.body());
        }
        String text = response.body();
        // An empty body gives an empty object, so string() on it returns null instead of the
        // parser failing.
        return text == null || text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject postForm(final String url, final Map<String, String> form) throws Exception {
        // Fields are form-encoded in the map's insertion order and joined with "&".
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Error answers are returned like successful ones, as their JSON body for the caller to
        // inspect; a body that is not a JSON object throws.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static JsonObject tokenClaims(final String token) {
        // The second dot-separated segment is the JWT payload; Java's URL-safe decoder accepts it
        // without padding. Null or a token with fewer than two parts gives an empty object.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) {
            return new JsonObject();
        }
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String enc(final String s) {
        // Null is encoded as the empty string, so a missing value sends "name=".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String string(final JsonObject json, final String name) {
        JsonElement e = json == null ? null : json.get(name);
        // A null object, an absent field and a JSON null all give null; a nested object throws
        // from getAsString.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
