/*
 * Read-only, transactional lookups of stored EC2 instances, plus the resolution of which stored
 * instance the running server itself is. Every lookup goes through the generic resolver. Most of
 * them wrap any failure, Errors included, in Ec2InstanceServiceException; getInstanceCount and
 * getLocalEc2InstanceId do not wrap. Account-wide lookups first load the account's stored regions
 * and then query instances against that region list. getLocalEc2InstanceId prefers the configured
 * instance id setting and falls back to the EC2 instance metadata service. The metadata answer is
 * cached in static fields, so it is fetched at most once per class loader unless concurrent first
 * calls race.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored EC2 instances of AWS accounts.
 */
@Service
public class Ec2InstanceService {

    /**
     * Base address of the EC2 instance metadata service. The session token is taken from api/token
     * and the instance id is read from meta-data/instance-id below it.
     */
    private static final String METADATA_URL = "http://169.254.169.254/latest/";

    /**
     * Generic DAO behind every query in this service.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Settings service, selected by bean name, read for a configured EC2 instance id.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The instances of every region of the account.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByDiscoveryItem(AwsDiscoveryItem di) throws Ec2InstanceServiceException {
        try {
            // With a null restriction the regions come back in no requested order; they only serve
            // as a filter.
            List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
            // When the account has no stored regions, a new mutable empty list is returned without
            // a second query. Otherwise the region list is passed as the attribute value, so
            // instances of any of those regions come back, ordered by NAME_ASC_CI.
            return regions.isEmpty() ? new java.util.ArrayList<>() : gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", regions);
        } catch (Throwable t) {
            // Catching Throwable means Errors are wrapped in the service exception too.
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            // Passes a single region, not a list as in getByDiscoveryItem.
            return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances in the subnet, by name.
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getBySubnet(Subnet subnet) throws Ec2InstanceServiceException {
        try {
            // Matches on the instance's subnet reference.
            return gr.getMultipleByAttribute(Ec2Instance.class, Restriction.NAME_ASC_CI, "subnet", subnet);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instance with this uuid; null when none is stored.
     */
    @Transactional(readOnly = true)
    public Ec2Instance getByUuid(String uuid) throws Ec2InstanceServiceException {
        try {
            // Instance uuids are account-scoped (accessKey_regionId_instanceId), so the caller
            // must pass the full uuid.
            return gr.getByUuid(Ec2Instance.class, uuid);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances with this name (a recovery point names its instance so).
     */
    @Transactional(readOnly = true)
    public List<Ec2Instance> getByName(String name) throws Ec2InstanceServiceException {
        try {
            // No restriction is given, so unlike the other list lookups the order is not set.
            // Several rows can share one name.
            return gr.getMultipleByAttribute(Ec2Instance.class, null, "name", name);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * How many instances the account holds over its regions.
     */
    @Transactional(readOnly = true)
    public Integer getInstanceCount(AwsDiscoveryItem di) {
        // Failures are not wrapped here and propagate as thrown by the resolver.
        List<Region> regions = gr.getMultipleByAttribute(Region.class, null, "discoveryItem", di);
        // Zero is returned without a count query when the account has no stored regions.
        return regions.isEmpty() ? 0 : gr.getInstanceCount(Ec2Instance.class, null, "region", regions);
    }

    /**
     * The database id of the stored instance this server runs on, asked once from the EC2 instance
     * metadata service; null when the server is not an EC2 instance (or the instance is not
     * discovered).
     */
    @Transactional(readOnly = true)
    public Long getLocalEc2InstanceId() {
        // the instance id the server was configured with (the setting ConfigurationInfoService reads), else the metadata service's
        String instanceId;
        try {
            // The setting is consulted first, so a configured id overrides the metadata service.
            instanceId = settingsService.getValue(SettingsConstants.SYSTEM_METADATA_EC2_INSTANCE_ID);
        } catch (SettingServiceException e) {
            // A failing setting read is treated as no setting.
            instanceId = null;
        }
        if (instanceId == null) {
            // Reached only when no id was configured; off EC2 this yields null after at most about
            // a second per request.
            instanceId = getLocalInstanceId();
        }
        if (instanceId == null) {
            return null;
        }
        // Matches on the plain AWS instance id column, not on the uuid. The same instance stored
        // under several accounts can therefore give several rows.
        List<Ec2Instance> instances = gr.getMultipleByAttribute(Ec2Instance.class, null, Ec2Instance.COLUMN_INSTANCE_ID, instanceId);
        // Of several matching rows, the first one the resolver returns is used.
        return instances.isEmpty() ? null : instances.getFirst().getId();
    }

    /**
     * Cached metadata answer; null both for a failed read and for a non-200 answer.
     */
    private static volatile String localInstanceId;
    /**
     * Set after the first attempt whether it succeeded or not, so a server that is not on EC2 does
     * not query again. Both fields are volatile so other threads see the written values.
     */
    private static volatile boolean localInstanceIdRead;

    private static String getLocalInstanceId() {
        // Two threads calling at the same time before the flag is set may both query; each writes
        // a result of the same kind.
        if (!localInstanceIdRead) {
            try {
                // A one-second connect timeout keeps the call short where the link-local address
                // does not answer.
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(1)).build();
                // The token is requested with a PUT that carries a 60-second TTL header, and its
                // body is sent back as the token header on the next request.
                String token = client.send(HttpRequest.newBuilder(URI.create(METADATA_URL + "api/token"))
                                .timeout(Duration.ofSeconds(1))
                                .header("X-aws-ec2-metadata-token-ttl-seconds", "60")
                                .PUT(HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                // The instance id request also has a one-second timeout.
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(METADATA_URL + "meta-data/instance-id"))
                                .timeout(Duration.ofSeconds(1))
                                .header("X-aws-ec2-metadata-token", token).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Only a 200 answer counts; its body is trimmed of surrounding whitespace.
                localInstanceId = response.statusCode() == 200 ? response.body().trim() : null;
            } catch (Exception e) {
                // Any failure, such as a timeout, no route or an interrupt, leaves the id null,
                // and the flag below still marks it read.
                localInstanceId = null;
            }
            localInstanceIdRead = true;
        }
        return localInstanceId;
    }
}
