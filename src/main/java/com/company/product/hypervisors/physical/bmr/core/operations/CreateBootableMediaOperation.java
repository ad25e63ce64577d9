/*
 * Writes the recovery ISO onto a removable drive of a remote Windows machine, doing every remote
 * step as a PowerShell command through the Windows agent service. Callers can first list the
 * drives, list a drive's entries, check that they can sign in, and test a path.
 * createBootableMedia then installs the agent, checks that the chosen drive appears in the
 * listing, makes sure the image is prepared, uploads it, and copies its content onto the drive.
 * Every outcome of createBootableMedia, success or failure, is posted as a
 * BmrEndCreateBootableMediaEvent. Exclusive locking per machine address is offered separately
 * through getCreateBootableLockIdentifier and lockIdentifierExclusively.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Writes the bare-metal recovery image to a flash drive of a remote Windows machine reached
 * through the Windows agent (SMB): lists the machine's removable drives and their content, checks
 * that the machine can be signed in to and that a path exists, and copies the recovery ISO to the
 * machine and writes it to the chosen drive. One creation at a time per machine address.
 */
@Component
public class CreateBootableMediaOperation {

    /**
     * The owner recorded on locks taken for bootable-media creation. It is public so callers can
     * pass it to lockIdentifierExclusively.
     */
    public static final LockOwner LOCK_CREATE_BOOTABLE_MEDIA_ACTION = LockOwner.create("BMR - Create bootable media");

    /**
     * Prefix of the per-machine lock name. For example, an address of " host1 " gives
     * "BMR_CREATE_BOOTABLE_MEDIA_host1", and a null address gives the bare prefix.
     */
    private static final String LOCK_IDENTIFIER_PREFIX = "BMR_CREATE_BOOTABLE_MEDIA_";

    /** Removable drives (DriveType 2) as a "DeviceID Size" table, read by PhysicalWindowUtils. */
    static final String LIST_FLASH_DRIVES_SCRIPT =
            "Get-WmiObject Win32_LogicalDisk -Filter 'DriveType=2' | Format-Table -Property DeviceID,Size -AutoSize";

    /**
     * Every creation uploads to this same path on the target machine. The write script dismounts
     * and deletes the file in its finally block.
     */
    static final String REMOTE_ISO_PATH = "C:\\Windows\\Temp\\bmr-recovery.iso";

    /**
     * Receives the error logs and both end events of createBootableMedia.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Every remote action here goes through this service: installing the agent, uploads, and
     * PowerShell commands.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    /**
     * Used only by lockIdentifierExclusively.
     */
    @Autowired
    private LockService lockService;

    /**
     * Used to read the prepared ISO from local storage with download switched off.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Called before every upload so the ISO exists in the package storage.
     */
    @Autowired
    private PatchBmrImageOperation patchBmrImageOperation;

    /**
     * Supplies the user name put into the end events.
     */
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Resolves stored credentials inside a read transaction in toCredential.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The address is trimmed first, so the same address with stray spaces maps to the same lock
     * identifier.
     */
    public String getCreateBootableLockIdentifier(String ipAddress) {
        return LOCK_IDENTIFIER_PREFIX + StringUtils.trimToEmpty(ipAddress);
    }

    /**
     * Takes an exclusive lock on the identifier, with the given retry count and delay, and passes
     * the result through LockUtils.assertLocked before returning it. Both retry values may be
     * null.
     */
    public LockResult lockIdentifierExclusively(String identifier, LockOwner owner, @N Integer retryCount, @N Integer retryDelay,
                                                LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(identifier, owner, retryCount, retryDelay, lockReason)));
    }

    /**
     * The listing is written into the caller's stream. The exit status is left to the caller, and
     * createBootableMedia ignores it and relies on the parsed output.
     */
    public ExecuteCommandResponse getFlashDrives(ByteArrayOutputStream scriptOutput, HostInfo hostInfo) throws AgentServiceException {
        return windowsAgentService.runPowershellCommand(hostInfo, LIST_FLASH_DRIVES_SCRIPT, scriptOutput, null);
    }

    /**
     * -Force also lists hidden entries and -Name prints names only. The path goes through quote
     * with -LiteralPath, so wildcards and spaces in it are taken literally.
     */
    public ExecuteCommandResponse dirFlashDrive(ByteArrayOutputStream scriptOutput, HostInfo hostInfo, String path) throws AgentServiceException {
        return windowsAgentService.runPowershellCommand(hostInfo, "Get-ChildItem -Force -Name -LiteralPath " + quote(path), scriptOutput, null);
    }

    /**
     * Signs in to the machine (the agent's prerequisites are checked with the credential); a
     * failure is answered with its reason, never thrown.
     */
    public CheckConnectionResponseDto checkConnection(String host, Credential credential) {
        // A non-blank host replaces the credential's host list before the agent's prerequisites
        // are checked. A blank host leaves the list as it was.
        try {
            windowsAgentService.checkPrerequisites(withHost(credential, host), null, null);
            return new CheckConnectionResponseDto().setSuccess(true);
        } catch (Exception e) {
            // Any failure, including a runtime one, is logged and then turned into an unsuccessful
            // response.
            alerter.error(e);
            // A blank message falls back to the exception's simple class name, so a message-less
            // NullPointerException yields "NullPointerException".
            return new CheckConnectionResponseDto().setSuccess(false)
                    .setErrorMessage(StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
        }
    }

    /**
     * Unlike checkConnection, failures to install the agent or run the command are thrown to the
     * caller.
     */
    public CheckPathResponseDto checkPath(Credential c, String path) throws Exception {
        // A blank path is answered at once, without contacting the machine.
        if (StringUtils.isBlank(path)) {
            return new CheckPathResponseDto().setExists(false).setErrorMessage("No path given");
        }
        HostInfo hostInfo = windowsAgentService.install(c, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script exits 0 when Test-Path finds the path and 1 otherwise, and exists follows
        // response.isOk().
        ExecuteCommandResponse response = windowsAgentService.runPowershellCommand(hostInfo,
                "if (Test-Path -LiteralPath " + quote(path) + ") { exit 0 } else { exit 1 }", out, null);
        // An error message is set only when the check is not ok: the script output trimmed, or
        // null when it is blank.
        return new CheckPathResponseDto().setExists(response.isOk())
                .setErrorMessage(response.isOk() ? null : StringUtils.trimToNull(out.toString()));
    }

    /**
     * Copies the recovery ISO to the machine and writes it to the requested flash drive. The end
     * is reported with a BmrEndCreateBootableMediaEvent; a failure is rethrown.
     */
    public void createBootableMedia(CreateBootableMediaRequestDto request, boolean activityRestart) throws Exception {
        // The start time for the duration shown in the end event. It is taken before any check, so
        // rejected requests report a duration too.
        DateTime start = DatetimeUtils.getCurrentDatetime();
        String user = null;
        // When no user is signed in, the events carry a null user instead of failing.
        try {
            user = authenticationService.getLoggedUser().getName();
        } catch (Exception e) {
            // a task of the system: no signed-in user
        }
        try {
            // This is checked inside the try block, so even this early rejection posts a FAILED
            // event before the exception is rethrown.
            if (StringUtils.isBlank(request.getFlashDrive())) {
                throw new IllegalArgumentException("No flash drive chosen on " + request.getIpAddress());
            }
            // toCredential may replace the request's user name and password with a stored
            // credential.
            HostInfo hostInfo = windowsAgentService.install(toCredential(request), null, null);
            ByteArrayOutputStream drives = new ByteArrayOutputStream();
            getFlashDrives(drives, hostInfo);
            // The drive is normalised to the DeviceID form the listing prints. For example, " E "
            // becomes "E:", and "E:" stays "E:".
            String drive = StringUtils.appendIfMissing(request.getFlashDrive().trim(), ":");
            if (!com.company.product.hypervisors.physical.util.PhysicalWindowUtils.BmrGetFlashDrivesFromPromptOutput(drives.toString())
                    .containsKey(drive)) {
                throw new IllegalArgumentException("No flash drive " + drive + " on " + request.getIpAddress());
            }
            // Downloads the image when needed and throws if none is available. Its returned file
            // is not used, because the package is read again just below.
            patchBmrImageOperation.prepareImage();
            // These are the same package coordinates prepareImage uses, but with
            // setDownload(false) this only reads what was just prepared.
            File iso = packageStorageService.getPackage(new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setDownload(false)).getPackageFile();
            // try-with-resources closes the local file stream whether or not the upload succeeds.
            try (InputStream in = new FileInputStream(iso)) {
                windowsAgentService.uploadStream(hostInfo, REMOTE_ISO_PATH, in, null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The script mounts the uploaded ISO, copies everything from its root recursively onto
            // the drive root, and in finally dismounts and deletes the remote ISO even when the
            // copy fails. -ErrorAction Stop makes the first copy error terminating.
            ExecuteCommandResponse written = windowsAgentService.runPowershellCommand(hostInfo,
                    "$img = Mount-DiskImage -ImagePath " + quote(REMOTE_ISO_PATH) + " -PassThru; "
                            + "try { $src = ($img | Get-Volume).DriveLetter + ':\\'; "
                            + "Copy-Item -Path ($src + '*') -Destination " + quote(drive + "\\") + " -Recurse -Force -ErrorAction Stop } "
                            + "finally { Dismount-DiskImage -ImagePath " + quote(REMOTE_ISO_PATH) + "; "
                            + "Remove-Item -LiteralPath " + quote(REMOTE_ISO_PATH) + " }",
                    out, null);
            // The error carries the exit code and the captured script output so the FAILED event
            // shows why.
            if (!written.isOk()) {
                throw new IllegalStateException("Writing the recovery image to " + drive + " failed (exit code "
                        + written.getExitCode() + "): " + out);
            }
            // The two null arguments are the same in both branches. Only the status, the error
            // text and the duration differ.
            alerter.eventInfo(EventConstants.SOURCE.BMR, new BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS.COMPLETED,
                    request.getIpAddress(), null, user, null, timeSpent(start)));
        } catch (Exception e) {
            // Every exception in the try block, from the blank-drive check to the write, is
            // reported once here and then rethrown unchanged.
            alerter.eventError(EventConstants.SOURCE.BMR, new BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS.FAILED,
                    request.getIpAddress(), null, user, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()),
                    timeSpent(start)));
            throw e;
        }
    }

    /**
     * Starts from the request's own user name and password, with the request address as the only
     * host.
     */
    private Credential toCredential(CreateBootableMediaRequestDto request) {
        Credential credential = new Credential(Collections.singletonList(request.getIpAddress()), request.getUsername(), request.getPassword());
        if (StringUtils.isNotBlank(request.getCredentialVid())) {
            // A one-element array lets the lambda run inside gr.read hand its result out.
            com.company.product.services.credential.core.model.Credential[] stored = new com.company.product.services.credential.core.model.Credential[1];
            try {
                gr.read(() -> stored[0] = InventoryUtils.get(gr, request.getCredentialVid()));
            } catch (Exception e) {
                // Lookup failures surface as IllegalArgumentException, which createBootableMedia
                // reports as a FAILED event.
                throw new IllegalArgumentException(e);
            }
            if (stored[0] == null) {
                throw new IllegalArgumentException("No credential " + request.getCredentialVid());
            }
            // Only password credentials are accepted, because their user name and password are
            // copied into the agent credential.
            if (stored[0].getType() != CommonConstants.CREDENTIAL_TYPE.PASSWORD) {
                throw new IllegalArgumentException("Unsupported credential type: " + stored[0].getType());
            }
            credential.setUsername(stored[0].getUsername()).setPassword(stored[0].getPassword());
        }
        return credential;
    }

    /**
     * Changes the passed credential in place and returns that same object.
     */
    private static Credential withHost(Credential credential, String host) {
        if (StringUtils.isNotBlank(host)) {
            credential.setHosts(Collections.singletonList(host));
        }
        return credential;
    }

    /**
     * Whole seconds only, so a run of 125.9 seconds renders as prettySeconds(125).
     */
    private static Object timeSpent(DateTime start) {
        return RenderingUtils.prettySeconds(Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds());
    }

    /**
     * Wraps the text as a PowerShell single-quoted literal and doubles embedded quotes. For
     * example, it's becomes 'it''s', and null becomes ''.
     */
    private static String quote(String s) {
        return "'" + StringUtils.defaultString(s).replace("'", "''") + "'";
    }
}
