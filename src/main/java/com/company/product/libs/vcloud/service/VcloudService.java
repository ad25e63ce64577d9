/*
 * Reads and changes Cloud Director objects through a VcloudConnection that the constructor creates
 * and signs in and close signs out, so an instance fits a try-with-resources block. List methods
 * go through query, which walks the paged records endpoint and hands back raw JSON objects that
 * each method copies into model classes via str. Single-object lookups first ask isNotFound and
 * only then fetch, returning null for a missing object. Write methods post Gson-built JSON bodies;
 * composeVapp takes the new vApp's uuid from the answer's href.
 */
package com.company.product.libs.vcloud.service;

import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.model.ProviderVdcStorageProfile;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.VappRecord;
import com.company.product.libs.vcloud.model.VdcNetworkRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VdcStorageProfile;
import com.company.product.libs.vcloud.model.VirtualDatacenters;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The program's Cloud Director client: organization VDCs with their networks and storage policies,
 * vApps and their VMs, provider hosts and storage policy capacities, read over the REST API (JSON).
 */
public class VcloudService implements AutoCloseable {

    /**
     * One connection per instance, used by every call; created and logged in by the constructor
     * and logged out by close.
     */
    private final VcloudConnection connection;

    /**
     * Signs in at once, so a wrong address or login fails here.
     */
    public VcloudService(String host, Integer port, String username, String password) throws HttpException {
        this.connection = new VcloudConnection(host, port, username, password);
        // Because login runs in the constructor, a failure throws HttpException out of new and no
        // instance exists to close.
        connection.login();
    }

    /** The organization VDCs matching the filter (all when it is empty). */
    public VirtualDatacenters getVirtualDatacenters(Filter filter) throws HttpException {
        VirtualDatacenters result = new VirtualDatacenters();
        // A null filter becomes a null query filter, which query leaves off the URL, so every VDC
        // is listed.
        for (JsonObject rec : query("adminOrgVdc", filter == null ? null : filter.toQueryString())) {
            VdcRecord vdc = new VdcRecord();
            vdc.setName(str(rec, "name"));
            vdc.setDescription(str(rec, "description"));
            vdc.setLinkToDetails(str(rec, "href"));
            vdc.setOrgName(str(rec, "orgName"));
            vdc.setOrgHref(str(rec, "org"));
            vdc.setVcName(str(rec, "vcName"));
            vdc.setVcHref(str(rec, "vc"));
            vdc.setAllocationModel(str(rec, "allocationModel"));
            vdc.setIsEnabled(str(rec, "isEnabled"));
            vdc.setIsBusy(str(rec, "isBusy"));
            vdc.setIsFastProvisioned(str(rec, "isFastProvisioned"));
            vdc.setIsThinProvisioned(str(rec, "isThinProvisioned"));
            vdc.setIsVCEnabled(str(rec, "isVCEnabled"));
            vdc.setStatus(str(rec, "status"));
            vdc.setUsedNetworksInVdc(str(rec, "numberOfNetworks"));
            String hw = str(rec, "maxSupportedHardwareVersion");
            // Strips the "vmx-" prefix before parsing, so "vmx-19" becomes 19. Any other format
            // makes Long.valueOf throw NumberFormatException and aborts the whole listing.
            vdc.setMaxSupportedHardwareVersion(hw == null ? null : Long.valueOf(hw.replace("vmx-", "")));
            vdc.setResourcePoolRefs(str(rec, "resourcePoolMoref"));
            // Two more queries run per VDC, filtered on the VDC's href, so N VDCs cost 1 + 2N
            // paged query series; with 10 VDCs that is 21.
            for (JsonObject net : query("orgVdcNetwork", "vdc==" + vdc.getLinkToDetails())) {
                VdcNetworkRecord network = new VdcNetworkRecord();
                network.setName(str(net, "name"));
                network.setLinkToDetails(str(net, "href"));
                network.setDefaultGateway(str(net, "defaultGateway"));
                network.setNetmask(str(net, "netmask"));
                network.setSubnetPrefixLength(str(net, "subnetPrefixLength"));
                network.setDns1(str(net, "dns1"));
                network.setDns2(str(net, "dns2"));
                network.setDnsSuffix(str(net, "dnsSuffix"));
                network.setTotalIpCount(str(net, "totalIpCount"));
                network.setUsedIpCount(str(net, "usedIpCount"));
                vdc.getVdcNetworks().add(network);
            }
            for (JsonObject profile : query("adminOrgVdcStorageProfile", "vdc==" + vdc.getLinkToDetails())) {
                ReferenceType ref = new ReferenceType();
                ref.setHref(str(profile, "href"));
                ref.setName(str(profile, "name"));
                ref.setId(str(profile, "id"));
                // The type is not read from the record but set to the fixed vdcStorageProfile JSON
                // media type for every reference.
                ref.setType("application/vnd.vmware.vcloud.vdcStorageProfile+json");
                vdc.getVdcStorageProfiles().add(ref);
            }
            result.getVdcRecords().add(vdc);
        }
        return result;
    }

    /** The provider host with this UUID, or null when Cloud Director has none. */
    public HostRecord getHostByUuid(String uuid) throws HttpException {
        String path = "/admin/extension/host/" + uuid;
        // Two requests per lookup: isNotFound probes the path first, and only a present host is
        // fetched, so a missing UUID returns null before any JSON is read.
        if (connection.isNotFound(path)) {
            return null;
        }
        JsonObject host = connection.get(path);
        HostRecord rec = new HostRecord();
        rec.setName(str(host, "name"));
        rec.setHref(str(host, "href"));
        rec.setMorId(str(host, "vmMoRef"));
        rec.setVcName(str(host, "vcName"));
        rec.setIsEnabled(str(host, "enabled"));
        rec.setIsBusy(str(host, "busy"));
        rec.setIsPrepared(str(host, "ready"));
        rec.setState(str(host, "state"));
        rec.setOsVersion(str(host, "hostOsVersion"));
        rec.setCpuType(str(host, "cpuType"));
        String packages = str(host, "numOfCpusPackages");
        // Counts arrive as JSON values that str turns into text and Integer.valueOf parses, so a
        // missing or null key gives null rather than 0.
        rec.setNumOfCpusPackages(packages == null ? null : Integer.valueOf(packages));
        String logical = str(host, "numOfCpusLogical");
        rec.setNumOfCpusLogical(logical == null ? null : Integer.valueOf(logical));
        String memory = str(host, "memTotal");
        rec.setMemTotal(memory == null ? null : Long.valueOf(memory));
        return rec;
    }

    /** The organization VDC storage policy with this id, or null. */
    public VdcStorageProfile getVdcStorageProfile(String id) throws HttpException {
        String path = "/admin/vdcStorageProfile/" + id;
        if (connection.isNotFound(path)) {
            return null;
        }
        JsonObject json = connection.get(path);
        VdcStorageProfile profile = new VdcStorageProfile();
        profile.setId(str(json, "id"));
        profile.setName(str(json, "name"));
        profile.setEnabled(str(json, "enabled"));
        String limit = str(json, "limit");
        profile.setLimit(limit == null ? null : Long.valueOf(limit));
        String used = str(json, "storageUsedMB");
        profile.setStorageUsedMB(used == null ? null : Long.valueOf(used));
        // The provider reference is optional: a missing key, JSON null or a non-object value
        // leaves it unset instead of failing in getAsJsonObject.
        if (json.has("providerVdcStorageProfile") && json.get("providerVdcStorageProfile").isJsonObject()) {
            JsonObject ref = json.getAsJsonObject("providerVdcStorageProfile");
            ReferenceType reference = new ReferenceType();
            reference.setHref(str(ref, "href"));
            reference.setId(str(ref, "id"));
            reference.setName(str(ref, "name"));
            profile.setProviderVdcStorageProfile(reference);
        }
        return profile;
    }

    /** The provider VDC storage policy with this id, with its capacity in MB, or null. */
    public ProviderVdcStorageProfile getProviderVdcStorageProfile(String id) throws HttpException {
        String path = "/admin/pvdcStorageProfile/" + id;
        if (connection.isNotFound(path)) {
            return null;
        }
        JsonObject json = connection.get(path);
        ProviderVdcStorageProfile profile = new ProviderVdcStorageProfile();
        profile.setId(str(json, "id"));
        profile.setName(str(json, "name"));
        // Capacities are copied as text without parsing, unlike the VDC profile's limit, so no
        // number format is enforced here.
        profile.setCapacityTotal(str(json, "capacityTotal"));
        profile.setCapacityUsed(str(json, "capacityUsed"));
        return profile;
    }

    /**
     * The vCenters attached to Cloud Director: name, href (its last part is the vCenter's Cloud
     * Director UUID) and address (in the reference's type field, the vCenter URL).
     */
    public java.util.List<ReferenceType> getVirtualCenters() throws HttpException {
        java.util.List<ReferenceType> result = new java.util.ArrayList<>();
        // Unfiltered query, so every registered vCenter is returned, with its "vcId" kept as the
        // reference id.
        for (JsonObject rec : query("virtualCenter", null)) {
            ReferenceType ref = new ReferenceType();
            ref.setName(str(rec, "name"));
            ref.setHref(str(rec, "href"));
            ref.setId(str(rec, "vcId"));
            ref.setType(str(rec, "url"));
            result.add(ref);
        }
        return result;
    }

    /** The vApps of all organizations. */
    public java.util.List<VappRecord> getVapps() throws HttpException {
        java.util.List<VappRecord> result = new java.util.ArrayList<>();
        // Unfiltered query, so every record of the adminVApp type is returned across all pages,
        // with all values kept as text.
        for (JsonObject rec : query("adminVApp", null)) {
            result.add(new VappRecord().setName(str(rec, "name")).setDescription(str(rec, "description"))
                    .setLinkToDetails(str(rec, "href")).setVdcHref(str(rec, "vdc")).setOwnerName(str(rec, "ownerName"))
                    .setStatus(str(rec, "status")).setIsEnabled(str(rec, "isEnabled")).setIsBusy(str(rec, "isBusy"))
                    .setIsDeployed(str(rec, "isDeployed")).setIsExpired(str(rec, "isExpired"))
                    .setIsInMaintenanceMode(str(rec, "isInMaintenanceMode")).setIsVdcEnabled(str(rec, "isVdcEnabled"))
                    .setLowestHardwareVersionInVApp(str(rec, "lowestHardwareVersionInVApp"))
                    .setMemoryAllocationMB(str(rec, "memoryAllocationMB")));
        }
        return result;
    }

    /** The VMs of all vApps (templates left out). */
    public java.util.List<VmRecord> getVms() throws HttpException {
        java.util.List<VmRecord> result = new java.util.ArrayList<>();
        // query URL-encodes the filter "isVAppTemplate==false". containerHref takes the record's
        // "container" href.
        for (JsonObject rec : query("adminVM", "isVAppTemplate==false")) {
            result.add(new VmRecord().setName(str(rec, "name")).setLinkToDetails(str(rec, "href"))
                    .setContainerHref(str(rec, "container")).setMoref(str(rec, "moref")).setGuestOs(str(rec, "guestOs"))
                    .setStatus(str(rec, "status")).setNumberOfCpus(str(rec, "numberOfCpus")).setMemoryMB(str(rec, "memoryMB"))
                    .setHardwareVersion(str(rec, "hardwareVersion")).setIpAddress(str(rec, "ipAddress"))
                    .setStorageProfileName(str(rec, "storageProfileName")));
        }
        return result;
    }

    /** The highest API version the Cloud Director offers (its list of versions). */
    public String getApiVersion() throws HttpException {
        String highest = null;
        // Scans versionInfo once, replacing the current best whenever VersionComparator.compare
        // rates a version above it. The first entry seeds the best, and an empty list returns
        // null.
        for (JsonElement info : connection.get("/versions").getAsJsonArray("versionInfo")) {
            String version = str(info.getAsJsonObject(), "version");
            if (highest == null || com.company.product.services.settings.VersionComparator.compare(version, highest, 2) > 0) {
                highest = version;
            }
        }
        return highest;
    }

    /**
     * The status code of the vApp (e.g. "4" powered on, "8" powered off), or null when Cloud
     * Director has no such vApp.
     */
    public String getVappStatus(String vappUuid) throws HttpException {
        // The path puts "vapp-" before the bare uuid, the same form composeVapp strips off, so its
        // result can be passed in directly.
        String path = "/vApp/vapp-" + vappUuid;
        if (connection.isNotFound(path)) {
            return null;
        }
        return str(connection.get(path), "status");
    }

    /** Deletes the vApp with its VMs; a vApp that is already gone is not an error. */
    public void deleteVapp(String vappUuid) throws HttpException {
        // Uses the same "/vApp/vapp-" path as getVappStatus, so it takes the uuid composeVapp
        // returns.
        connection.delete("/vApp/vapp-" + vappUuid);
    }

    /**
     * Makes a new empty vApp in the VDC (not deployed, powered off) and returns its uuid.
     */
    public String composeVapp(String vdcUuid, String name, String description) throws HttpException {
        JsonObject params = new JsonObject();
        params.addProperty("name", name);
        params.addProperty("description", description);
        params.addProperty("deploy", false);
        params.addProperty("powerOn", false);
        JsonObject vapp = connection.post("/vdc/" + vdcUuid + "/action/composeVApp", params);
        String href = str(vapp, "href");
        // An answer without a vApp href becomes an HttpException with status 500 carrying the
        // whole answer, so callers never get a null uuid.
        if (href == null || !href.contains("/vApp/vapp-")) {
            throw new HttpException(500, "composeVApp answered no vApp: " + vapp, null);
        }
        // Takes the text after the last "/vApp/vapp-": ".../vApp/vapp-1a2b" gives "1a2b", the form
        // getVappStatus and deleteVapp expect.
        return href.substring(href.lastIndexOf("/vApp/vapp-") + "/vApp/vapp-".length());
    }

    /**
     * Imports a VM of the backing vCenter (vim server) into an existing vApp, moving it under the vApp's resource pool;
     * Cloud Director then manages it as a VM of the vApp.
     */
    public void importVmIntoExistingVapp(String vimServerUuid, String vappUuid, String vmMorId, String vmName) throws HttpException {
        JsonObject params = new JsonObject();
        // The vApp goes into the JSON body as a full URL built from the connection's base URL, not
        // as a relative path like the request paths.
        params.addProperty("vAppHref", connection.getBaseUrl() + "/vApp/vapp-" + vappUuid);
        params.addProperty("vmMoRef", vmMorId);
        params.addProperty("vmName", vmName);
        // The post's answer is discarded; this method reports nothing about the import.
        connection.post("/admin/extension/vimServer/" + vimServerUuid + "/importVmIntoExistingVApp", params);
    }

    /**
     * Collects every record of a query type across pages, in page order. The page size of 128
     * appears both in the URL and in the stop test below, so both must change together.
     */
    private java.util.List<JsonObject> query(String type, String filter) throws HttpException {
        StringBuilder path = new StringBuilder("/query?type=").append(type).append("&format=records&pageSize=128");
        if (filter != null && !filter.isEmpty()) {
            // The filter is URL-encoded with UTF-8, so "vdc==" plus an href keeps its "=", ":" and
            // "/" from breaking the query string.
            path.append("&filter=").append(URLEncoder.encode(filter, StandardCharsets.UTF_8));
        }
        java.util.List<JsonObject> result = new java.util.ArrayList<>();
        for (int page = 1; ; page++) {
            JsonObject answer = connection.get(path.toString() + "&page=" + page);
            JsonElement records = answer.get("record");
            int count = 0;
            if (records != null && records.isJsonArray()) {
                JsonArray array = records.getAsJsonArray();
                // count is the raw array size, including entries that are not objects and are
                // skipped below, so skipped entries still count toward a full page.
                count = array.size();
                for (JsonElement element : array) {
                    if (element.isJsonObject()) {
                        result.add(element.getAsJsonObject());
                    }
                }
            }
            String total = str(answer, "total");
            // Stops on a short page or once the pages read cover "total". With total 300, pages 1
            // and 2 hold 128 each and page 3 holds 44, ending the loop. With total 256, page 2
            // ends it at 2*128 = 256 without fetching an empty third page. A missing record array
            // gives count 0 and stops at once, and 128L keeps the product in long.
            if (count < 128 || (total != null && page * 128L >= Long.parseLong(total))) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns null for a missing key or JSON null, otherwise the value's text, so numbers and
     * booleans come back as strings such as "128" or "true". A nested object is not text and would
     * make getAsString throw.
     */
    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public void close() {
        // Logs the connection out; as AutoCloseable this runs at the end of a try-with-resources
        // block.
        connection.logout();
    }
}
