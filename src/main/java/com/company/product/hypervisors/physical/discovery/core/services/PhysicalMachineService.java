/*
 * Discovers physical machines and keeps their inventory in step with what they report. A host-info
 * report is fetched either through a transporter agent or, for Linux machines with no existing
 * agent, by uploading and running a shell script over SSH. The report is validated and merged into
 * the persisted PhysicalMachine and its disks, volumes, CPUs, NICs and video adapters. discover
 * runs the whole chain: reattach the entities, getHostInfo, a series of checks (availability,
 * completeness, OS support, platform, change since the last discovery, duplicates in the group),
 * then it saves the scalar fields and reconciles the child collections inside a gr.write block.
 * The file-level methods build a CollectFileLevelInfoRequest, normalize the path for the OS type
 * and route it to the agent or to SSH.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import ch.ethz.ssh2.Connection;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.GetPhysicalMachineInfoResponse;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.DuplicatePhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.Cpu;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.VideoAdapter;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.util.PhysicalLinuxUtils;
import com.company.product.hypervisors.physical.util.PhysicalSettingRules;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.physical.util.PhysicalWindowUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.nakivo.nbr.controller.utils.LinuxHostUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose fields are only injected collaborators and one constant, so it holds no
 * per-call state between invocations.
 */
@Service
public class PhysicalMachineService {

    /**
     * Resolver used for every persistence step here: attribute lookups, reattaching detached
     * entities, saves, and the readAndReturn/write blocks that scope lazy collection access.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Finds the transporter host installed on a given physical machine; that host is the target of
     * every agent call.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Performs the agent calls collectHostInfo and collectFileLevelInfo, with or without the Linux
     * skip indicators.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Discovery alerter used for l7info/l7warn messages, warnings prefixed by the machine, error
     * logging, and as the source of the loggers handed to the SSH service.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    /**
     * Supplies the credentials of a discovery item, loads items by id and updates their state
     * after a successful rediscovery.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Read for two settings: the workstation-detection skip indicators and whether duplicate
     * machines are allowed.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * 10 * 60 * 1000 = 600,000, passed as the max exec timeout of both the host-info script and
     * the file-level command on the SSH path.
     */
    private static final int MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT = 10 * 60 * 1000;

    /**
     * Returns the single machine whose discoveryItem is di; getPhysicalMachineInfo treats a null
     * result as "no machine yet".
     */
    @Transactional(readOnly = true)
    public PhysicalMachine getByDi(PhysicalDiscoveryItem di) {
        return gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", di);
    }

    /**
     * Lists every machine in the group; checkUniqueness compares a newly collected report against
     * each of them.
     */
    @Transactional(readOnly = true)
    public List<PhysicalMachine> getByMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null, "physicalMachineGroup", physicalMachineGroup);
    }

    /**
     * Returns null when di has no machine yet; otherwise a response carrying the machine's
     * inventory id and its capacity in KB. Any failure, including a lookup error, is rethrown as
     * PhysicalDiscoveryServiceException.
     */
    @Transactional(readOnly = true)
    public GetPhysicalMachineInfoResponse getPhysicalMachineInfo(PhysicalDiscoveryItem di)
            throws PhysicalDiscoveryServiceException {

        try {
            PhysicalMachine pm = getByDi(di);

            return pm == null
                    ? null
                    : new GetPhysicalMachineInfoResponse(InventoryTypeService.toVid(pm), pm.getCapacityKb());
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Returns all machines whose stored biosGuid equals the given value; unlike most methods here,
     * errors are not wrapped.
     */
    public List<PhysicalMachine> getByBiosUuid(String biosUuid) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null, "biosGuid", biosUuid);
    }

    /**
     * Returns all machines whose stored hostName equals the given value; errors are not wrapped.
     */
    public List<PhysicalMachine> getByHostName(String hostName) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, null, "hostName", hostName);
    }

    /**
     * Finds NIC rows with this MAC and maps each one to its owning machine. The list has one entry
     * per NIC, so a machine with two matching NICs appears twice; no match yields an empty list.
     */
    public List<PhysicalMachine> getByMacAddress(String macAddress) {
        List<Nic> nics = gr.getMultipleByAttribute(Nic.class, null, "mac", macAddress);

        if (nics == null || nics.isEmpty()) {
            return Collections.emptyList();
        }

        List<PhysicalMachine> pms = new ArrayList<>();

        for (Nic nic : nics) {
            pms.add(nic.getPhysicalMachine());
        }

        return pms;
    }

    /**
     * Full discovery or rediscovery of one machine. It throws before writing anything if any check
     * fails, and only then updates the scalar fields and the child collections; the result is the
     * reattached machine.
     */
    public PhysicalMachine discover(DiscoverPhysicalMachineRequest request) throws PhysicalDiscoveryServiceException {
        try {
            // The request may carry a detached entity, so both the machine and its discovery item
            // are reattached before their state is read.
            PhysicalMachine pm = gr.reattach(request.getPhysicalMachine());
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            // Computed before any change: a pending create marks a first discovery. This flag
            // turns on the OS-version ceiling check, skips the difference check and skips the
            // reset of the state to OK.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            CollectHostInfoResponse collectHostInfoResponse = getHostInfo(pm);
            // A null report becomes FeatureNotSupportedException, which the catch at the end wraps
            // like every other failure.
            if (collectHostInfoResponse == null) {
                throw new FeatureNotSupportedException("empty response during physical machine discovery");
            }
            // Logs the full report together with the workstation flag derived from the reported OS
            // name.
            alerter.l7info(Options.prefixedBy(pm),
                    "physical.services.discovery.response",
                    collectHostInfoResponse.toString(),
                    PhysicalUtils.isPhysicalWorkstation(collectHostInfoResponse.getOsName())
                    );

            // An unavailable host, or one that reports zero disks, is rejected; getFailureReason
            // picks the most specific localized reason.
            if (!collectHostInfoResponse.isAvailable() || collectHostInfoResponse.getDisks().isEmpty()) {
                String errorMessage = Lang.get("physical.services.discovery.transporter.error",
                        getFailureReason(collectHostInfoResponse));
                throw new PhysicalDiscoveryServiceException(errorMessage);
            }

            // Both biosType and osType must be present, because biosType is converted into the
            // machine's BIOS_TYPE below.
            if (!isFirmwareAndOsTypeComplete(collectHostInfoResponse)) {
                throw new PhysicalDiscoveryServiceException(
                        Lang.get("physical.services.discovery.transporter.error",
                                Lang.get("physical.services.discovery.transporter.error.host.info.incomplete")));
            }

            // OS support is checked only for items that use an existing agent and have not been
            // confirmed yet.
            if (di.getUseExistingAgent() && !di.getConfirmed()) {
                checkSupportedOs(isNew, collectHostInfoResponse.getOsName(), collectHostInfoResponse.getOsVersion());
            }

            // The platform stored on the machine must match the one implied by the reported OS
            // name; for example, a Windows record answered by a Linux host is rejected.
            if (pm.isWindowsPlatform() != PhysicalUtils.isWindowsPlatform(collectHostInfoResponse.getOsName())) {
                throw new WrongPlatformException();
            }

            // On a first discovery there is no earlier identity to compare, so only rediscoveries
            // are checked for a different machine.
            if (!isNew) {
                checkDifferent(collectHostInfoResponse, pm);
            }

            // Runs on every discovery, so a new item that duplicates an existing machine in the
            // same group is caught before anything is saved.
            checkUniqueness(collectHostInfoResponse, pm);

            pm.setOsName(collectHostInfoResponse.getOsName())
                    .setOsVersion(collectHostInfoResponse.getOsVersion())
                    .setOsDisplayVersion(collectHostInfoResponse.getOsDisplayVersion())
                    .setHostName(collectHostInfoResponse.getHostName())
                    .setBiosType(DtoHelperService.convertTo(PhysicalMachine.BIOS_TYPE.class,
                            collectHostInfoResponse.getBiosType()))
                    .setBiosGuid(collectHostInfoResponse.getBiosId())
                    .setMemorySize(collectHostInfoResponse.getMemorySize())
                    .setMemoryType(collectHostInfoResponse.getMemoryType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // gr.save returns the persisted instance; the write block below reattaches that
            // instance so the child collections are loaded inside the write scope.
            PhysicalMachine finalPm = gr.save(pm);
            gr.write(() -> {
                PhysicalMachine localPm = gr.reattach(finalPm);
                // add disk

                Pair<List<Disk>, List<Volume>> pair = updateStorage(localPm.getDisks(), localPm.getVolumes(),
                        collectHostInfoResponse.getDisks(), collectHostInfoResponse.getVolumes(), localPm);
                localPm.setDisks(pair.getOne());
                // Size in bytes is capacity in KB times 1024; for example, 1,048,576 KB gives
                // 1,073,741,824. It is set after the disks are replaced.
                localPm.setSize(localPm.getCapacityKb() * 1024);

                // updateCpu
                List<Cpu> cpus = updateCpu(localPm.getCpus(), collectHostInfoResponse.getCpus(), localPm);
                localPm.setCpus(cpus);
                // The core count is derived from the CPU list just assigned, so it must follow
                // setCpus.
                localPm.setCoreCount(localPm.getCoreCountOfCpus());

                // updateNic
                List<Nic> nics = updateNic(localPm.getNics(), collectHostInfoResponse.getNics(), localPm);
                localPm.setNics(nics);
                // The IP address comes from the reconciled NICs, so it must follow setNics.
                localPm.setIpAddress(localPm.getIpAddressOfNics());

                // updateVideoAdapter
                List<VideoAdapter> videoAdapters = updateVideoAdapter(
                        localPm.getVideoAdapters(),
                        collectHostInfoResponse.getVideoAdapters(),
                        localPm);
                localPm.setVideoAdapters(videoAdapters);


                // save finally
                gr.save(localPm);
            });

            // set di state to OK, rediscover successful
            if (!isNew && di.getStateInfo().getState() != Stateful.STATE.OK) {
                physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
            }

            // Reattached again so the caller sees the children written in the block above.
            return gr.reattach(pm);

        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Resolves the transporter on the machine and the proxy transporter for its item, then
     * dispatches on the item type. The switch expression covers LINUX and WINDOWS; any failure is
     * wrapped.
     */
    public CollectHostInfoResponse getHostInfo(PhysicalMachine pm)
            throws PhysicalDiscoveryServiceException {
        try {
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            return switch (di.getType()) {
                case LINUX -> collectHostInfoForLinux(pm, th, di, proxyTransporter);
                case WINDOWS -> collectHostInfoForWindows(th, di, pm, proxyTransporter);
            };
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Fetches a report and rejects it unless it is non-null, available and complete. For a
     * non-null report that has an error message or transporter error, or that is complete (and so
     * must be unavailable), the reason comes from getFailureReason; otherwise it is the
     * incomplete-info message. Example: an available report with a null biosType and no errors
     * yields the incomplete message.
     */
    private CollectHostInfoResponse getUsableHostInfo(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        CollectHostInfoResponse response = getHostInfo(pm);

        if (!isUsableHostInfo(response)) {
            String reason;
            if (response == null) {
                reason = Lang.get("physical.services.discovery.transporter.error.other");
            } else if (response.getErrorMessage() != null
                    || response.getTransporterError() != null
                    || isFirmwareAndOsTypeComplete(response)) {
                reason = getFailureReason(response);
            } else {
                reason = Lang.get("physical.services.discovery.transporter.error.host.info.incomplete");
            }
            throw new PhysicalDiscoveryServiceException(
                    Lang.get("physical.services.discovery.transporter.error", reason));
        }

        return response;
    }

    /**
     * Adds the disk requirement on top of getUsableHostInfo. An available report with no disks
     * gets the no-disk reason from getFailureReason.
     */
    public CollectHostInfoResponse getValidatedHostInfo(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
        CollectHostInfoResponse response = getUsableHostInfo(pm);

        if (response.getDisks().isEmpty()) {
            throw new PhysicalDiscoveryServiceException(
                    Lang.get("physical.services.discovery.transporter.error", getFailureReason(response)));
        }

        return response;
    }

    /**
     * File-level operations do not need disk data, so only usability is checked here.
     */
    public CollectHostInfoResponse getValidatedFileLevelHostInfo(PhysicalMachine pm)
            throws PhysicalDiscoveryServiceException {
        return getUsableHostInfo(pm);
    }

    /**
     * Windows collection always goes through the agent. The raw text is parsed there, and parser
     * warnings are logged with the machine as prefix.
     */
    private CollectHostInfoResponse collectHostInfoForWindows(TransporterHost th, PhysicalDiscoveryItem di,
                                                              PhysicalMachine pm, TransporterHost proxyTransporterHost)
            throws TransporterDiscoveryServiceException {
        String result = transporterDiscoveryService.collectHostInfo(th, physicalDiscoveryItemService.getCredentials(di),
                proxyTransporterHost);

        return PhysicalWindowUtils.parseHostInfoResponse(result,
                text -> alerter.warn(Options.prefixedBy(pm), text)
                );
    }

    /**
     * Linux collection either asks the existing agent or runs the script over SSH, passing the
     * normalized skip indicators setting (null when the setting is unset) in both cases. The raw
     * output is logged before parsing, so it is recorded even when the parse fails.
     */
    private CollectHostInfoResponse collectHostInfoForLinux(PhysicalMachine pm, TransporterHost th,
                                                            PhysicalDiscoveryItem di,
                                                            TransporterHost proxyTransporterHost)
            throws PhysicalDiscoveryServiceException {
        try {
            String skipIndicators = PhysicalSettingRules.normalizeSkipIndicators(settingsService.getStringValue("system.physical.workstation.detection.skip.indicators", null));
            String rawResult;
            if (di.getUseExistingAgent()) {
                rawResult = transporterDiscoveryService.collectHostInfo(
                        th, physicalDiscoveryItemService.getCredentials(di), proxyTransporterHost, skipIndicators);

            } else {
                rawResult = collectHostInfoForLinuxViaSsh(di, skipIndicators);
            }

            alerter.l7info(Options.prefixedBy(pm),
                    "physical.services.discovery.raw.output",
                    rawResult
                    );

            return PhysicalLinuxUtils.parseHostInfoResponse(rawResult);

        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Opens one SSH connection, uploads the collection script to /tmp/collecthostinfo.sh, runs it
     * with bash under the timeout, deletes it and returns the script's output. The connection is
     * always closed in finally, and a failure to close is only logged.
     */
    private String collectHostInfoForLinuxViaSsh(PhysicalDiscoveryItem di, String skipIndicators)
            throws PhysicalDiscoveryServiceException {
        Connection connection = null;
        try {
            org.slf4j.Logger logger = alerter.getLogger();
            org.slf4j.Logger loggerDump = alerter.getLogger();
            // Credentials and the proxy info of the discovery item are both attached, so the
            // connection can go through a transporter proxy when one is configured.
            EndpointInfo endpointInfo = new EndpointInfo().setCredentials(
                    CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(
                    gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            // Falls back to the standard SSH port 22 when the item stores no port.
            int sshPort = di.getSshPort() == null ? 22 : di.getSshPort();
            SshConnectionInfo connectionInfo = new SshConnectionInfo(di.getHost(), sshPort,
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials(),
                    transporterHostProxyInfoDto);
            connectionInfo.setRetryCount(1);

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            // A new SSH service instance is created per call, with both loggers taken from the
            // alerter.
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder executeRequestBuilder = new ExecuteRequest.Builder().setConnection(connection);

            // Lets the SSH service adjust the builder for this connection before any command is
            // built from it.
            ssh.configureBuilder(connectionInfo, executeRequestBuilder);

            // The script text embeds the skip indicators; its first argument is passed as null.
            String script = LinuxHostUtils.getCollectHostInfoScriptText(null, skipIndicators);

            // The script is uploaded from memory as UTF-8 bytes; try-with-resources closes the
            // stream once the upload returns.
            try (InputStream inputStream = new ByteArrayInputStream(
                    script.getBytes(StandardCharsets.UTF_8))) {
                UploadStreamRequest uploadStreamRequest = new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(inputStream)
                        .setUploadPath("/tmp")
                        .setFileName(FilenameUtils.getName("collecthostinfo.sh"));
                ssh.uploadStream(uploadStreamRequest);
            }

            String scriptPath = "/tmp/" + "collecthostinfo.sh".replace("&", "\\&");
            // The builder is shared by the run and the cleanup command, so it is reset before each
            // build to start from the configured base.
            ExecuteRequest executeRequest = executeRequestBuilder
                    .reset()
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build("bash " + scriptPath);

            ExecuteResponse runResult = ssh.execCmd(executeRequest);

            // The cleanup result is ignored. If the run command throws, this line is never reached
            // and control goes to the catch.
            ssh.execCmd(executeRequestBuilder.reset().build("rm -rf " + scriptPath));

            // Returns the script's output, not that of the cleanup command.
            return runResult.getResult();
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Runs a file-level command over SSH without uploading anything. The command string is built
     * from the item credential's username and password and from the request. isExist reflects
     * whether the command succeeded, and the raw output is returned for the caller to parse;
     * failures to close are printed to stderr.
     */
    private CollectFileLevelInfoResponse collectFileLevelInfoForLinuxViaSsh(PhysicalDiscoveryItem di,
                                                                            CollectFileLevelInfoRequest request)
            throws PhysicalDiscoveryServiceException {
        Connection connection = null;
        try {
            org.slf4j.Logger logger = alerter.getLogger();
            org.slf4j.Logger loggerDump = alerter.getLogger();

            EndpointInfo endpointInfo = new EndpointInfo().setCredentials(
                    CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di)));
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(
                    gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            int sshPort = di.getSshPort() == null ? 22 : di.getSshPort();
            SshConnectionInfo connectionInfo = new SshConnectionInfo(di.getHost(), sshPort,
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            connectionInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder executeRequestBuilder = new ExecuteRequest.Builder().setConnection(connection);

            ssh.configureBuilder(connectionInfo, executeRequestBuilder);
            Credential credential = physicalDiscoveryItemService.getCredentials(di);
            // Stdout is marked as not security sensitive so the listing comes back as the result.
            ExecuteRequest executeRequest = executeRequestBuilder.reset()
                    .setSecuritySensitiveStdout(false)
                    .setMaxExecTimeout(MAX_COLLECT_HOST_INFO_SCRIPT_TIMEOUT)
                    .build(LinuxHostUtils.getCollectFileLevelInfoScriptByString(credential.getUsername(),
                            credential.getPassword(), request));

            ExecuteResponse runResult = ssh.execCmd(executeRequest);

            return new CollectFileLevelInfoResponse().setIsExist(runResult.isSuccess())
                    .setRawDataResult(runResult.getResult());
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the collected identity with every other machine in the same group, using three
     * rules: BIOS id, host name and first NIC MAC, all case-insensitive, each counted only when
     * the collected value is non-empty. Two or more matches mark a duplicate: a warning names the
     * existing item and the matched fields, and DuplicatePhysicalMachineException is thrown unless
     * the duplicates setting allows it. Example: BIOS id and MAC match, host name differs, so
     * matchedFieldName is "BIOS_ID | MAC_ADDRESS" and the rule fires.
     */
    private void checkUniqueness(CollectHostInfoResponse collectHostInfo, PhysicalMachine pm)
            throws Exception {

        List<PhysicalMachine> pms = getByMachineGroup(pm.getPhysicalMachineGroup());

        for (final PhysicalMachine existPm : pms) {

            int matchedRules = 0;
            String matchedFieldName = "";

            // The machine itself is in the group list and is skipped by id.
            if (existPm.getId().equals(pm.getId())) {
                continue;
            }

            if (StringUtils.isNotEmpty(collectHostInfo.getBiosId()) && collectHostInfo.getBiosId()
                    .equalsIgnoreCase(existPm.getBiosGuid())) {
                matchedRules++;
                matchedFieldName = matchedFieldName + "BIOS_ID";
            }

            if (StringUtils.isNotEmpty(collectHostInfo.getHostName()) && collectHostInfo.getHostName()
                    .equalsIgnoreCase(existPm.getHostName())) {
                matchedRules++;
                matchedFieldName = !matchedFieldName.isEmpty() ? matchedFieldName + " | HOSTNAME" : "HOSTNAME";
            }

            if (!collectHostInfo.getNics().isEmpty()) {
                // The sibling is reattached inside a read block before its NIC collection is
                // touched.
                List<Nic> nics = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        PhysicalMachine localPm = gr.reattach(existPm);
                        return (T) gr.reattach(localPm.getNics());
                    }
                });
                if (!nics.isEmpty()) {
                    // Only the first NIC of each list is compared, so the order in which NICs are
                    // stored and reported decides this rule.
                    String firstExistingNicMac = nics.getFirst().getMac();
                    String firstCollectedNicMac = collectHostInfo.getNics().getFirst().getMac();
                    if (StringUtils.isNotEmpty(firstExistingNicMac) && firstExistingNicMac.equalsIgnoreCase(
                            firstCollectedNicMac)) {
                        matchedRules++;
                        matchedFieldName =
                                !matchedFieldName.isEmpty() ? matchedFieldName + " | MAC_ADDRESS" : "MAC_ADDRESS";
                    }
                }
            }

            // One match alone, such as a reused host name, is not enough to call two machines the
            // same.
            if (matchedRules >= 2) {
                // The existing item is loaded in a read block only to get its name for the warning
                // and the exception.
                PhysicalDiscoveryItem existingDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        PhysicalMachine localPm = gr.reattach(existPm);
                        return (T) gr.reattach(localPm.getDiscoveryItem());
                    }
                });

                alerter.l7warn("physical.services.discovery.duplicated", existingDi.getName(), matchedFieldName);

                // throw exception if not allowed to have duplicates
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated",
                        false);
                if (!allowDuplicated) {
                    throw new DuplicatePhysicalMachineException(existingDi);
                }
            }
        }
    }

    /**
     * Checks in this order: the OS must be supported at all; a new machine must not be above the
     * maximum version; any machine must not be below the minimum. An existing machine above the
     * maximum therefore passes.
     */
    public void checkSupportedOs(boolean isNew, String osName, String osVersion)
            throws OsNotSupportedException, AboveSupportedServerVersionException, BelowSupportedServerVersionException {
        if (!PhysicalUtils.isSupportedOs(osName)) {
            throw new OsNotSupportedException(osName);
        }
        if (isNew && PhysicalUtils.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
            throw new AboveSupportedServerVersionException();
        }
        if (PhysicalUtils.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
            throw new BelowSupportedServerVersionException();
        }
    }

    /**
     * Compares the stored identity with the collected one. A rule counts only when the stored
     * value is non-empty and differs from the collected value, so an empty stored field never
     * counts. Two or more differences throw, with the per-field messages joined by newlines.
     * Example: host name and first MAC changed, BIOS the same, gives 2 and the method throws; only
     * the host name changed gives 1, and discover overwrites the name.
     */
    private void checkDifferent(CollectHostInfoResponse collectHostInfo, final PhysicalMachine pm) throws Exception {

        int unmatchedRules = 0;
        String unmatchedInfo = "";

        // check bios uuid difference
        if (StringUtils.isNotEmpty(pm.getBiosGuid()) && !pm.getBiosGuid()
                .equalsIgnoreCase(collectHostInfo.getBiosId())) {
            unmatchedRules++;
            unmatchedInfo +=
                    Lang.get("physical.services.discovery.difference.bios", collectHostInfo.getBiosId(), pm.getBiosGuid());
        }

        if (StringUtils.isNotEmpty(pm.getHostName()) && !pm.getHostName()
                .equalsIgnoreCase(collectHostInfo.getHostName())) {
            unmatchedRules++;
            // multiple changes
            if (!unmatchedInfo.isEmpty()) {
                unmatchedInfo += "\n";
            }
            unmatchedInfo += Lang.get("physical.services.discovery.difference.hostname", collectHostInfo.getHostName(),
                    pm.getHostName());
        }

        // The stored NICs are read inside a read block because the machine's collection is
        // reattached there.
        List<Nic> nics = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                PhysicalMachine localPm = gr.reattach(pm);
                return (T) gr.reattach(localPm.getNics());
            }
        });
        // The MAC rule applies only when both sides have at least one NIC, and it compares only
        // the first of each.
        if (!collectHostInfo.getNics().isEmpty() && !nics.isEmpty()) {
            String firstExistingNicMac = nics.getFirst().getMac();
            String firstCollectedNicMac = collectHostInfo.getNics().getFirst().getMac();
            if (StringUtils.isNotEmpty(firstExistingNicMac) && !firstExistingNicMac.equalsIgnoreCase(
                    firstCollectedNicMac)) {
                unmatchedRules++;
                if (!unmatchedInfo.isEmpty()) {
                    unmatchedInfo += "\n";
                }
                unmatchedInfo += Lang.get("physical.services.discovery.difference.mac", firstCollectedNicMac,
                        firstExistingNicMac);
            }
        }

        if (unmatchedRules >= 2) {
            throw new DifferentPhysicalMachineException(
                    Lang.get("physical.services.discovery.difference", pm.getHostnameOrIp(), unmatchedInfo));
        }
    }

    /**
     * Null-safe usability test: present, available, and with both BIOS type and OS type.
     */
    static boolean isUsableHostInfo(CollectHostInfoResponse response) {
        return response != null
                && response.isAvailable()
                && isFirmwareAndOsTypeComplete(response);
    }

    /**
     * Not null-safe; every caller here checks for a null response first or has already done so.
     */
    static boolean isFirmwareAndOsTypeComplete(CollectHostInfoResponse response) {
        return response.getBiosType() != null
                && response.getOsType() != null;
    }

    /**
     * Picks one localized reason in priority order: explicit error message, then the mapped
     * transporter error, then "no disk" for an available host with no disks, then incomplete info,
     * then a generic message. Example: a report carrying both an error message and
     * CONNECTION_REFUSED yields the error message.
     */
    private String getFailureReason(CollectHostInfoResponse collectHostInfoResponse) {
        String failureReason;
        if (collectHostInfoResponse.getErrorMessage() != null) {
            failureReason = collectHostInfoResponse.getErrorMessage();
        } else if (collectHostInfoResponse.getTransporterError() != null) {
            failureReason = switch (collectHostInfoResponse.getTransporterError()) {
                case HOST_UNREACHABLE ->
                        Lang.get("physical.services.discovery.transporter.error.host.unreachable");
                case CONNECTION_REFUSED ->
                        Lang.get("physical.services.discovery.transporter.error.connection.refused");
                case RESPONSE_ABSENT ->
                        Lang.get("physical.services.discovery.transporter.error.response.absent");
                // Transporter errors not listed above fall back to the generic message.
                default ->
                        Lang.get("physical.services.discovery.transporter.error.other");
            };
        } else if (collectHostInfoResponse.isAvailable() && collectHostInfoResponse.getDisks().isEmpty()) {
            failureReason = Lang.get("physical.services.discovery.transporter.error.response.no.disk");
        } else if (!isFirmwareAndOsTypeComplete(collectHostInfoResponse)) {
            failureReason = Lang.get("physical.services.discovery.transporter.error.host.info.incomplete");
        } else {
            failureReason = Lang.get("physical.services.discovery.transporter.error.other");
        }
        return failureReason;
    }

    /**
     * Reconciles disks by uuid, which holds the collected disk id. A matched disk is updated and
     * its id recorded; an unmatched collected disk becomes a new Disk appended to the list.
     * Afterwards, persisted disks that were not matched are removed, while new disks without an id
     * are kept. The volumes of each disk are rebuilt through updateVolume and saved right away.
     * Returns the pruned disk list together with the volumes of all disks.
     */
    private Pair<List<Disk>, List<Volume>> updateStorage(List<Disk> existingDisks, List<Volume> existingVolumes,
                                                         List<CollectHostInfoResponse.Disk> collectedDisks,
                                                         List<CollectHostInfoResponse.Volume> collectedVolumes,
                                                         PhysicalMachine pm) {

        Map<String, Disk> existingDiskMap = new HashMap<>(existingDisks.size());
        Map<String, Volume> existingVolumeMap = new HashMap<>(existingDisks.size());
        List<Long> updatedList = new ArrayList<>();

        for (Disk existing : existingDisks) {
            existingDiskMap.put(existing.getUuid(), existing);
        }

        for (Volume existing : existingVolumes) {
            existingVolumeMap.put(existing.getUuid(), existing);
        }

        // skip storage managed by the product itself
        Set<String> nakivoManagedDiskIds = collectedDisks.stream()
                .filter(CollectHostInfoResponse.Disk::isNakivoManaged)
                .map(CollectHostInfoResponse.Disk::getId)
                .collect(Collectors.toSet());
        if (!nakivoManagedDiskIds.isEmpty()) {
            collectedDisks = collectedDisks.stream()
                    .filter(collectDisk -> !collectDisk.isNakivoManaged())
                    .collect(Collectors.toList());

            collectedVolumes = collectedVolumes.stream()
                    .filter(collectVolume -> !nakivoManagedDiskIds.contains(collectVolume.getDiskId()))
                    .collect(Collectors.toList());
        }

        // linux volume is grouped by disk
        // However lvm volume can be from any disk that has partitions
        // disk => partition -> volume -> lvm
        List<CollectHostInfoResponse.Volume> lvmVolumes = collectedVolumes.stream()
                .filter(v -> v.getType() != null && v.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL))
                .collect(Collectors.toList());

        List<Volume> allVolumes = new ArrayList<>();

        for (CollectHostInfoResponse.Disk collectDisk : collectedDisks) {
            Disk disk;
            if (existingDiskMap.containsKey(collectDisk.getId())) {
                disk = existingDiskMap.get(collectDisk.getId());
                updatedList.add(disk.getId());
            } else {
                disk = new Disk().setVolumes(new ArrayList<>());
                existingDisks.add(disk);
            }

            disk.setUuid(collectDisk.getId())
                    .setType(DtoHelperService.convertTo(Disk.TYPE.class, collectDisk.getType()))
                    .setName(collectDisk.getName())
                    .setSize(collectDisk.getSize())
                    .setSupported(true)
                    .setBootRecordType(collectDisk.getBootRecordType())
                    .setControllerType(DtoHelperService.convertTo(Disk.CONTROLLER_TYPE.class,
                            collectDisk.getControllerType()))
                    .setIsCluster(collectDisk.isCluster())
                    .setPhysicalMachine(pm);

            // The volumes of this disk are those whose diskId equals the collected disk id;
            // volumes without a diskId belong to no disk.
            List<CollectHostInfoResponse.Volume> diskCollectedVolumes = collectedVolumes.stream()
                    .filter(v -> v.getDiskId() != null && v.getDiskId().equals(collectDisk.getId()))
                    .collect(Collectors.toList());
            List<Volume> volumes = updateVolume(existingVolumeMap, diskCollectedVolumes, lvmVolumes, pm, disk);
            // The volumes are saved before the next disk, and the map is refreshed, so a volume
            // reached again from a later disk (an LVM volume spanning two disks, for example) is
            // found by uuid and not created twice.
            gr.save(volumes);
            for (Volume volume : volumes) {
                existingVolumeMap.put(volume.getUuid(), volume);
            }
            disk.setVolumes(volumes);
            allVolumes.addAll(volumes);
        }
        // A disk not reported this time is dropped only if it was persisted; new disks have a null
        // id and stay.
        existingDisks.removeIf(disk -> disk.getId() != null && !updatedList.contains(disk.getId()));

        return new ImmutablePair<>(existingDisks, allVolumes);
    }

    /**
     * Builds the volume list of one disk. It starts from every volume in the map, adds or updates
     * the LVM volumes whose physical volumes include the disk name, then each partition of the
     * disk and the LVM volumes built on that partition. At the end, persisted volumes not touched
     * in this call are removed, so the result holds the volumes matched here plus any without an
     * id.
     */
    private List<Volume> updateVolume(Map<String, Volume> existingVolumeMap,
                                      List<CollectHostInfoResponse.Volume> collectedVolumes,
                                      List<CollectHostInfoResponse.Volume> lvmVolumes,
                                      PhysicalMachine pm,
                                      Disk disk) {
        List<Long> updatedList = new ArrayList<>();
        List<Volume> existingVolumes = new ArrayList<>();
        for (Map.Entry<String, Volume> entry : existingVolumeMap.entrySet()) {
            existingVolumes.add(entry.getValue());
        }
        for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
            // Catches LVM volumes whose physical volume is the whole disk rather than a partition.
            if (lvm.getPhysicalVolumes().contains(disk.getName())) {
                Volume lvmVolume;
                if (existingVolumeMap.containsKey(lvm.getUuid())) {
                    lvmVolume = existingVolumeMap.get(lvm.getUuid());
                    updatedList.add(lvmVolume.getId());
                } else {
                    lvmVolume = new Volume();
                    existingVolumes.add(lvmVolume);
                }

                lvmVolume.setName(lvm.getName())
                        .setPath(lvm.getPath())
                        .setUuid(lvm.getUuid())
                        .setSize(lvm.getSize())
                        .setPhysicalMachine(pm)
                        .setFileSystem(lvm.getFileSystem())
                        .setIsBoot(lvm.isBoot())
                        .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
            }
        }

        for (CollectHostInfoResponse.Volume collectedVolume : collectedVolumes) {

            Volume volume;

            if (existingVolumeMap.containsKey(collectedVolume.getUuid())) {
                volume = existingVolumeMap.get(collectedVolume.getUuid());
                updatedList.add(volume.getId());
            } else {
                volume = new Volume();
                existingVolumes.add(volume);
            }

            // volume name, with the drive letter appended when there is one
            String volumeName = createVolumeName(collectedVolume);

            // A partition listed as a physical volume of an LVM volume is flagged with
            // hasLvmVolume. The LVM volume is looked up in the map, then in the list being built
            // (uuid, case-insensitive), so it is not created twice when the first loop already
            // added it.
            for (CollectHostInfoResponse.Volume lvm : lvmVolumes) {
                if (lvm.getPhysicalVolumes().contains(collectedVolume.getName())) {
                    volume.setHasLvmVolume(true);
                    Volume lvmVolume;
                    if (!existingVolumeMap.containsKey(lvm.getUuid())) {

                        lvmVolume = null;

                        for (Volume existingVolume : existingVolumes) {
                            if (existingVolume.getUuid() != null && existingVolume.getUuid()
                                    .equalsIgnoreCase(lvm.getUuid())) {
                                lvmVolume = existingVolume;
                                break;
                            }
                        }

                        if (lvmVolume == null) {
                            lvmVolume = new Volume();
                            existingVolumes.add(lvmVolume);
                        }

                    } else {
                        lvmVolume = existingVolumeMap.get(lvm.getUuid());
                        updatedList.add(lvmVolume.getId());
                    }

                    lvmVolume.setName(lvm.getName())
                            .setPath(lvm.getPath())
                            .setUuid(lvm.getUuid())
                            .setSize(lvm.getSize())
                            .setPhysicalMachine(pm)
                            .setFileSystem(lvm.getFileSystem())
                            .setIsBoot(lvm.isBoot())
                            .setType(DtoHelperService.convertTo(Volume.TYPE.class, lvm.getType()));
                }
            }

            // The partition's fields come last, with the name from createVolumeName, so they
            // replace whatever was stored before.
            volume
                    .setName(volumeName)
                    .setPath(collectedVolume.getPath())
                    .setUuid(collectedVolume.getUuid())
                    .setSize(collectedVolume.getSize())
                    .setFileSystem(collectedVolume.getFileSystem())
                    .setLayout(collectedVolume.getLayout())
                    .setPhysicalMachine(pm)
                    .setIsBoot(collectedVolume.isBoot())
                    .setType(DtoHelperService.convertTo(Volume.TYPE.class, collectedVolume.getType()));
        }

        // Entries without an id are always kept; persisted ones survive only if a collected volume
        // matched them in this call.
        existingVolumes.removeIf(volume -> volume.getId() != null && !updatedList.contains(volume.getId()));

        return existingVolumes;
    }

    /**
     * Examples: name "System" with drive letter "C:" gives "System (C:)"; an empty name with "C:"
     * gives "C:"; no name and no letter gives "".
     */
    private String createVolumeName(CollectHostInfoResponse.Volume collectedVolume) {
        String volumeName = "";
        if (collectedVolume.getName() != null && !collectedVolume.getName().isEmpty()) {
            volumeName = collectedVolume.getName();
        }

        if (collectedVolume.getDriveLetter() != null && !collectedVolume.getDriveLetter().isEmpty()) {
            if (!volumeName.isEmpty()) {
                volumeName += " (" + collectedVolume.getDriveLetter() + ")";
            } else {
                volumeName = collectedVolume.getDriveLetter();
            }
        }
        return volumeName;
    }

    /**
     * Reconciles CPUs by uuid: matched ones are updated, unmatched collected ones are appended as
     * new, and persisted CPUs that were not reported are removed.
     */
    private List<Cpu> updateCpu(List<Cpu> existingCpus, List<CollectHostInfoResponse.Cpu> collectedCpus,
                                PhysicalMachine pm) {
        Map<String, Cpu> existingCpuMap = new HashMap<>(existingCpus.size());
        List<Long> updatedList = new ArrayList<>();

        for (Cpu existing : existingCpus) {
            existingCpuMap.put(existing.getUuid(), existing);
        }

        for (CollectHostInfoResponse.Cpu cpuInfo : collectedCpus) {

            Cpu cpu;
            if (existingCpuMap.containsKey(cpuInfo.getUuid())) {
                cpu = existingCpuMap.get(cpuInfo.getUuid());
                updatedList.add(cpu.getId());
            } else {
                cpu = new Cpu();
                existingCpus.add(cpu);
            }

            cpu.setModel(cpuInfo.getName())
                    .setCoreCount(cpuInfo.getCoreCount())
                    .setArchitecture(cpuInfo.getArchitecture())
                    .setUuid(cpuInfo.getUuid())
                    .setPhysicalMachine(pm);
        }

        existingCpus.removeIf(cpu -> cpu.getId() != null && !updatedList.contains(cpu.getId()));

        return existingCpus;
    }

    /**
     * Reconciles NICs by MAC. Collected NICs without an IP are skipped entirely, so a stored NIC
     * whose adapter now reports no IP is not matched and is removed like one that vanished.
     */
    private List<Nic> updateNic(List<Nic> existingNics, List<CollectHostInfoResponse.Nic> collectedNics,
                                PhysicalMachine pm) {

        Map<String, Nic> existingNicMap = new HashMap<>(existingNics.size());
        List<Long> updatedList = new ArrayList<>();

        for (Nic existing : existingNics) {
            existingNicMap.put(existing.getMac(), existing);
        }

        for (CollectHostInfoResponse.Nic nicInfo : collectedNics) {
            if (nicInfo.getIp() == null || nicInfo.getIp().isEmpty()) {
                continue;
            }
            Nic nic;
            if (existingNicMap.containsKey(nicInfo.getMac())) {
                nic = existingNicMap.get(nicInfo.getMac());
                updatedList.add(nic.getId());
            } else {
                nic = new Nic();
                existingNics.add(nic);
            }

            nic.setMac(nicInfo.getMac())
                    .setIp(nicInfo.getIp())
                    .setName(nicInfo.getName())
                    .setPhysicalMachine(pm);
        }

        existingNics.removeIf(nic -> nic.getId() != null && !updatedList.contains(nic.getId()));

        return existingNics;
    }

    /**
     * Reconciles video adapters by device id, stored as uuid. The name is set to the vendor, and a
     * null model becomes an empty string.
     */
    private List<VideoAdapter> updateVideoAdapter(List<VideoAdapter> existingVideoAdapters,
                                                  List<CollectHostInfoResponse.VideoAdapter> collectedVideoAdapters,
                                                  PhysicalMachine pm) {
        Map<String, VideoAdapter> existingVideoAdapterMap = new HashMap<>(existingVideoAdapters.size());
        List<Long> updatedList = new ArrayList<>();

        for (VideoAdapter existing : existingVideoAdapters) {
            existingVideoAdapterMap.put(existing.getUuid(), existing);
        }

        for (CollectHostInfoResponse.VideoAdapter videoAdapterInfo : collectedVideoAdapters) {
            VideoAdapter videoAdapter;

            if (existingVideoAdapterMap.containsKey(videoAdapterInfo.getDeviceId())) {
                videoAdapter = existingVideoAdapterMap.get(videoAdapterInfo.getDeviceId());
                updatedList.add(videoAdapter.getId());
            } else {
                videoAdapter = new VideoAdapter();
                existingVideoAdapters.add(videoAdapter);
            }

            videoAdapter.setVendor(videoAdapterInfo.getVendor())
                    .setName(videoAdapterInfo.getVendor())
                    .setModel(videoAdapterInfo.getModel() == null ? "" : videoAdapterInfo.getModel())
                    .setSize(videoAdapterInfo.getMemorySize())
                    .setUuid(videoAdapterInfo.getDeviceId())
                    .setPhysicalMachine(pm);
        }

        existingVideoAdapters.removeIf(
                videoAdapter -> videoAdapter.getId() != null && !updatedList.contains(videoAdapter.getId()));

        return existingVideoAdapters;
    }

    /**
     * Counts discovery items whose creation is no longer pending; items are counted, not machines.
     */
    @Transactional(readOnly = true)
    public int getDiscoveredPhysicalMachineCount() {
        int count = 0;
        List<PhysicalDiscoveryItem> allDi = gr.getAll(PhysicalDiscoveryItem.class);
        for (PhysicalDiscoveryItem di : allDi) {
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Reattaches first so the disks can be read inside the read-only transaction.
     */
    @Transactional(readOnly = true)
    public boolean hasClusterDisk(PhysicalMachine pm) {
        return gr.reattach(pm).hasClusterDisk();
    }

    // ------------------------ File Level Backup ---------------------

    public FileLevelResponseDto getFolders(PhysicalMachine pm, PhysicalDiscoveryItem di, String path)
            throws PhysicalDiscoveryServiceException {
        // Lists a folder through the file-level channel. On Linux a null path becomes "/" and any
        // other path gets a leading slash, e.g. "home/user" becomes "/home/user". On Windows a
        // non-null path gets a trailing backslash, forward slashes become backslashes and doubled
        // backslashes collapse: "C:/Users" becomes "C:\Users\", and "C:\Users\" stays the same. A
        // null Windows path is passed on unchanged.
        try {
            CollectFileLevelInfoRequest collectFileLevelInfoRequest =
                    new CollectFileLevelInfoRequest().setPhysicalDiscoveryItemId(di.getId())
                            .setCommand(CollectFileLevelInfoRequest.COMMAND.LIST_FOLDER)
                            .setTargetFolder(path);
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            FileLevelResponseDto fileLevelResponseDto = null;

            switch (di.getType()) {
                case LINUX -> {
                    path = path == null ? "/" : "/" + path;
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForLinux(th, collectFileLevelInfoRequest,
                            proxyTransporter);
                }

                case WINDOWS -> {
                    if (path != null) {
                        path = path + "\\";
                        path = path.replace("/", "\\");
                        path = path.replace("\\\\", "\\");
                    }
                    collectFileLevelInfoRequest.setTargetFolder(path);
                    fileLevelResponseDto = collectFileLevelInfoForWindows(th, collectFileLevelInfoRequest,
                            proxyTransporter);
                }

                default ->
                        throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }

            return fileLevelResponseDto;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Reloads the discovery item by the id in the request to get its credentials, then asks the
     * agent or, with no existing agent, runs the command over SSH; the raw response is parsed
     * against the request.
     */
    private FileLevelResponseDto collectFileLevelInfoForLinux(TransporterHost th,
                                                              CollectFileLevelInfoRequest request,
                                                              TransporterHost proxyTransporterHost)
            throws PhysicalDiscoveryServiceException {
        PhysicalDiscoveryItem di = physicalDiscoveryItemService.getById(request.getPhysicalDiscoveryItemId());
        Credential credential = physicalDiscoveryItemService.getCredentials(di);
        try {
            CollectFileLevelInfoResponse response;
            if (di.getUseExistingAgent()) {
                response = transporterDiscoveryService.collectFileLevelInfo(th, credential, proxyTransporterHost,
                        request);
            } else {
                response = collectFileLevelInfoForLinuxViaSsh(di, request);
            }
            return PhysicalLinuxUtils.parseFileLevelInfoResponse(response, request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryServiceException(t);
        }
    }

    /**
     * Windows file-level data always comes from the agent, using the credentials of the item named
     * in the request.
     */
    private FileLevelResponseDto collectFileLevelInfoForWindows(TransporterHost th,
                                                                CollectFileLevelInfoRequest request,
                                                                TransporterHost proxyTransporterHost)
            throws TransporterDiscoveryServiceException {
        CollectFileLevelInfoResponse response = transporterDiscoveryService.collectFileLevelInfo(th,
                physicalDiscoveryItemService.getCredentials(
                        physicalDiscoveryItemService.getById(request.getPhysicalDiscoveryItemId())),
                proxyTransporterHost, request);
        return PhysicalWindowUtils.parseFileLevelInfoResponse(response, request);
    }

    /**
     * Sends a CHECK_FOLDER request. Any failure is logged and reported as false, so false can also
     * mean the check itself failed.
     */
    public boolean isFolderExist(PhysicalMachine pm, String folder) {
        try {
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            CollectFileLevelInfoRequest collectRequest =
                    new CollectFileLevelInfoRequest().setPhysicalDiscoveryItemId(di.getId())
                            .setCommand(CollectFileLevelInfoRequest.COMMAND.CHECK_FOLDER);
            return collectFileLevelInfo(pm, folder, di, collectRequest).isExist();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Shared by isFolderExist. It applies the same per-OS path normalization as getFolders, except
     * that the Linux prefix is always added and the Windows branch never checks for null.
     */
    private FileLevelResponseDto collectFileLevelInfo(final PhysicalMachine pm, String folder,
                                                      final PhysicalDiscoveryItem di,
                                                      final CollectFileLevelInfoRequest collectRequest)
            throws PhysicalTransporterHostServiceException, PhysicalDiscoveryServiceException,
            TransporterDiscoveryServiceException {
        TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
        FileLevelResponseDto dto;

        switch (di.getType()) {
            case LINUX -> {
                folder = "/" + folder;
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForLinux(th, collectRequest, proxyTransporter);
            }

            case WINDOWS -> {
                folder = folder + "\\";
                folder = folder.replace("/", "\\");
                folder = folder.replace("\\\\", "\\");
                collectRequest.setTargetFolder(folder);
                dto = collectFileLevelInfoForWindows(th, collectRequest, proxyTransporter);
            }

            default ->
                    throw new FeatureNotSupportedException("unsupported type: " + di.getType());
        }
        return dto;
    }

    /**
     * Resolves where a folder's volume is mounted, for Linux items only; any other type throws
     * FeatureNotSupportedException, which is logged and wrapped like every other failure.
     */
    public String getMountedOn(PhysicalMachine pm, String folder, String volumeName)
            throws PhysicalDiscoveryServiceException {
        try {
            PhysicalDiscoveryItem di = gr.reattach(pm.getDiscoveryItem());
            CollectFileLevelInfoRequest collectRequest = new CollectFileLevelInfoRequest().setPhysicalDiscoveryItemId(
                    di.getId()).setCommand(CollectFileLevelInfoRequest.COMMAND.GET_MOUNTED_ON);
            TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            FileLevelResponseDto dto;

            switch (di.getType()) {
                case LINUX -> folder = "/" + folder;
                default ->
                        throw new FeatureNotSupportedException("unsupported type: " + di.getType());
            }
            // The volume name travels with the target folder so the collector can match the mount.
            collectRequest.setTargetFolder(folder).setVolumeName(volumeName);
            dto = collectFileLevelInfoForLinux(th, collectRequest, proxyTransporter);
            return dto.getMountedOn();
        } catch (Throwable t) {
            alerter.error(t);
            throw new PhysicalDiscoveryServiceException(t);
        }
    }
}
