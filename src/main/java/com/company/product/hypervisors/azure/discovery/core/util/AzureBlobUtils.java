/*
 * Builds Azure clients from a service principal's tenant id, client id and secret, looks up
 * storage accounts and their containers, and sorts failures into error kinds. createCredential
 * supplies the token credential for both createAzureBlobClient and createAzureResourceManager.
 * getStorageAccount finds an account through a resource manager, and getStorageAccountInfo opens a
 * shared-key blob client with that account's first key. getEndpoint serves the blob clients and
 * getBlobTime and reads the static overriddenBlobEndpoint, so setting that field changes the
 * address for every later call in the JVM. The is... predicates test exception types, status codes
 * and message texts, and several of them match the same errors.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.resources.models.SubscriptionState;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.resourcemanager.storage.models.StorageAccountKey;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.company.product.utils.StringUtils;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.net.HttpUtilsException;
import com.microsoft.aad.msal4j.MsalServiceException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AzureBlobUtils {
    /**
     * Format pattern whose %s takes the storage account name as the first host label.
     */
    private static final String DEFAULT_ENDPOINT = "https://%s.blob.core.windows.net";
    /**
     * Joda pattern for RFC 1123 times; 'GMT' is only a literal, so getBlobTime sets the zone with
     * withZoneUTC.
     */
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * When non-empty, this replaces DEFAULT_ENDPOINT as the format pattern for every blob address.
     * It is volatile so that a value set on one thread is seen by later calls on other threads. A
     * pattern without %s drops the account name, because String.format ignores unused arguments.
     */
    public static volatile String overriddenBlobEndpoint = null;

    /**
     * Authenticates with the token credential from createCredential, unlike getStorageAccountInfo,
     * which signs with an account key.
     */
    public static BlobServiceClient createAzureBlobClient(String storageAccount, String tenantId, String clientId, String clientSecret) {
        ClientSecretCredential credential = createCredential(tenantId, clientId, clientSecret);

        final String endpoint = getEndpoint(storageAccount);

        return new BlobServiceClientBuilder()
                .endpoint(endpoint)
                .credential(credential)
                .buildClient();
    }

    private static String getEndpoint(String storageAccount) {
        if (StringUtils.isEmpty(overriddenBlobEndpoint)) {
            // Locale.ROOT keeps the formatting independent of the JVM's default locale.
            return String.format(Locale.ROOT, DEFAULT_ENDPOINT, storageAccount);
        }
        return String.format(Locale.ROOT, overriddenBlobEndpoint, storageAccount);
    }

    /**
     * Signs in at the public cloud's sign-in endpoint, or at the one the JVM option "azure.login.endpoint" names (a
     * local server: no instance discovery at the public cloud then).
     */
    private static ClientSecretCredential createCredential(String tenantId, String clientId, String clientSecret) {
        ClientSecretCredentialBuilder builder = new ClientSecretCredentialBuilder()
                .tenantId(tenantId)
                .clientId(clientId)
                .clientSecret(clientSecret);
        String login = System.getProperty("azure.login.endpoint");
        return (login == null ? builder : builder.authorityHost(login).disableInstanceDiscovery()).build();
    }

    /**
     * Uses the public Azure cloud (its Resource Manager replaced by the one the JVM option "azure.management.endpoint"
     * names) and the credential's default subscription.
     */
    public static AzureResourceManager createAzureResourceManager(String tenantId, String clientId, String clientSecret) {
        // Only the Resource Manager entry is replaced, and the edit goes into a copy, so the map
        // returned by getEndpoints stays unchanged. The other endpoints stay the public cloud's.
        AzureEnvironment environment = AzureEnvironment.AZURE;
        String management = System.getProperty("azure.management.endpoint");
        if (management != null) {
            Map<String, String> endpoints = new HashMap<>(environment.getEndpoints());
            endpoints.put("resourceManagerEndpointUrl", management);
            environment = new AzureEnvironment(endpoints);
        }
        final AzureProfile profile = new AzureProfile(environment);

        ClientSecretCredential credential = createCredential(tenantId, clientId, clientSecret);

        // BASIC logging records request lines and status codes but not bodies.
        // withDefaultSubscription binds the manager to one subscription, and isSubscriptionEnabled
        // checks that same one.
        return AzureResourceManager
                .configure()
                .withLogLevel(HttpLogDetailLevel.BASIC)
                .authenticate(credential, profile)
                .withDefaultSubscription();
    }

    /**
     * True only for ENABLED; every other subscription state gives false.
     */
    public static boolean isSubscriptionEnabled(AzureResourceManager azureResourceManager) {
        return SubscriptionState.ENABLED.equals(azureResourceManager.getCurrentSubscription()
                .state());
    }

    public static StorageAccountInfo getStorageAccountInfo(StorageAccount storageAccount) {
        // Returns null rather than throwing when the account is missing or lists no keys, so
        // callers must check for null.
        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }
        final String storageAccountName = storageAccount.name();
        final String accountKey = storageAccount.getKeys().get(0).value();

        final String endpoint = getEndpoint(storageAccountName);
        final StorageSharedKeyCredential storageSharedKeyCredential
                = new StorageSharedKeyCredential(storageAccountName, accountKey);
        final BlobServiceClient storageClient = new BlobServiceClientBuilder()
                .endpoint(endpoint)
                .credential(storageSharedKeyCredential)
                .buildClient();
        // getAccountInfo is a service call, so a wrong key or a disabled account shows up here as
        // a BlobStorageException, which isAccountDisabled can classify.
        return storageClient.getAccountInfo();
    }

    public static StorageAccount getStorageAccount(AzureResourceManager azureResourceManager,
                                                    String storageAccountName) {
        // Lists every account in the current subscription and compares names exactly and
        // case-sensitively; if none matches, orElse gives null.
        StorageAccount storageAccount = azureResourceManager.storageAccounts().list().stream()
                .filter(account -> account.name().equals(storageAccountName)).findFirst().orElse(null);
        // An account without keys counts as not found, the same rule getStorageAccountInfo
        // applies.
        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }

        return storageAccount;
    }

    public static List<BlobContainerItem> getListAzureBlobContainers(BlobServiceClient blobServiceClient) {
        final List<BlobContainerItem> blobContainerItems = new ArrayList<>();
        // forEach walks the paged result to its end, so all pages are fetched before the method
        // returns; an account with no containers gives an empty list.
        blobServiceClient.listBlobContainers().forEach(blobContainerItems::add);
        return blobContainerItems;
    }

    public static String createEndpointAddress(String blobContainerUrl) {
        // Keeps everything from the first colon onward, so a container URL starting with https
        // becomes one starting with azure followed by the same :// host and path. A string without
        // a colon makes substring(-1) throw StringIndexOutOfBoundsException.
        String endpoint = blobContainerUrl.substring(blobContainerUrl.indexOf(":"));
        return "azure" + endpoint;
    }

    /**
     * True for any MSAL error with status 400, 403 or 404, for an MSAL error whose message holds
     * one of the checked codes, for a blob error with code AccountIsDisabled, and for any
     * IllegalArgumentException. isExpiredClientSecret is not part of this test.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return isInvalidTenantId(t)
                || isInvalidClientId(t)
                || isInvalidClientSecret(t)
                || isAccountDisabled(t)
                || isResourceNotFound(t)
                || t instanceof IllegalArgumentException;
    }

    /**
     * An MSAL 404 satisfies both this and isNotAuthorizedException, so the order in which callers
     * test them decides the outcome.
     */
    public static boolean isNonExistent(Throwable t) {
        return t instanceof UnknownHostException
                || isResourceNotFound(t);
    }

    /**
     * Any MSAL error with status 400 matches whatever its message says, so isInvalidClientId is
     * true for exactly the same 400 errors; the message code matters only for other statuses.
     */
    public static boolean isInvalidTenantId(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }

        String statusCode = ((MsalServiceException) t).statusCode().toString();
        String description = t.getMessage();

        return statusCode.equals("400")
                || description.contains("AADSTS90002");
    }

    public static boolean isInvalidClientId(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }

        String statusCode = ((MsalServiceException) t).statusCode().toString();
        String description = t.getMessage();

        return statusCode.equals("400")
                || description.contains("AADSTS700016");
    }

    /**
     * Matches on the message text alone, whatever the status code.
     */
    public static boolean isInvalidClientSecret(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }

        String description = t.getMessage();

        return description.contains("AADSTS7000215");
    }

    /**
     * Not included in isNotAuthorizedException, so callers have to test it separately.
     */
    public static boolean isExpiredClientSecret(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }

        String description = t.getMessage();
        return description.contains("AADSTS7000222");
    }

    public static boolean isResourceNotFound(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }

        String statusCode = ((MsalServiceException) t).statusCode().toString();
        return statusCode.equals("404");
    }

    public static boolean isAccountDisabled(Throwable t) {
        // The empty default covers a null status or error code, which then matches neither value.
        // Both literals are checked whichever exception supplied the text, so MSAL status 403 and
        // blob code AccountIsDisabled both count.
        String statusCode = "";
        if (t instanceof MsalServiceException) {
            if (((MsalServiceException) t).statusCode() != null) {
                statusCode = ((MsalServiceException) t).statusCode().toString();
            }
        } else if (t instanceof BlobStorageException) {
            if (((BlobStorageException) t).getErrorCode() != null) {
                statusCode = ((BlobStorageException) t).getErrorCode().toString();
            }
        } else {
            return false;
        }


        return statusCode.equals("403")
                || statusCode.equals("AccountIsDisabled");
    }

    public static boolean isAccountMissingRequiredRole(Throwable t) {
        // Only blob errors can match; a null error code leaves the empty string and gives false.
        String statusCode = "";
        if (!(t instanceof BlobStorageException)) {
            return false;
        }

        if (((BlobStorageException) t).getErrorCode() != null) {
            statusCode = ((BlobStorageException) t).getErrorCode().toString();
        }
        return statusCode.equals("AuthorizationPermissionMismatch");
    }

    public static DateTime getBlobTime(String storageAccount) throws HttpUtilsException {
        // Asks the blob endpoint for its current time and parses it as UTC with English day and
        // month names (Locale.US). Text that does not fit the pattern makes parse throw
        // IllegalArgumentException.
        String serverTimeString = HttpUtils.getServerTime(getEndpoint(storageAccount));
        final DateTimeFormatter dateTimeFormatter
                = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().withLocale(Locale.US);

        final DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);
        // Same instant, expressed in the JVM's default time zone.
        return serverTime.toDateTime(DateTimeZone.getDefault());
    }
}
