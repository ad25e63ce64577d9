package com.company.product.hypervisors.physical.bmr.core.services;

import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.operations.CreateBootableMediaOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.GetBmrIsoOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.PatchBmrImageOperation;
import com.company.product.hypervisors.physical.bmr.core.operations.RecoverBmrOperation;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * <p>Provides operations related to recovery of the Physical Machine</p>
 * <br/>
 *
 */
@Service
public class BareMetalRecoveryService {

	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerter;

	@Autowired
	private RecoverBmrOperation recoverBmrOperation;

	@Autowired
	private PatchBmrImageOperation patchBmrImageOperation;

	@Autowired
	private CreateBootableMediaOperation createBootableMediaOperation;

	@Autowired
	private GetBmrIsoOperation getIsoOperation;

	@Autowired
	protected AuthenticationService authenticationService;
	@Autowired
	protected OperationService operationService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	protected LockService lockService;

	/**
	 * Method performs  all one time initialization
	 *
	 */
	@PostConstruct
	private void init() {
		// PostConstruct runs after injection, so the alerter field is already set when this
		// instance registers its listeners.
		alerter.addListenersForInstance(this);
	}

	/**
	 * Method attempts to create a recovery session.
	 *
	 * @param recoverySession {@link com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest}
	 * instance which results in re/creation of a RecoveryInfo object
	 * @return {@link com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse} instance
	 * @throws BareMetalRecoveryServiceException
	 *
	 */
	public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest recoverySession)
			throws BareMetalRecoveryServiceException {
		return recoverBmrOperation.createRecoverySession(recoverySession);
	}

	/**
	 * Checks if given recovery session exists, and if yes, attempts to fetch it.
	 *
	 * @param recoverySessionUuid which identifies the RecoveryInfo instance
	 * @return {@link com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo}
	 *
	 */
	public RecoveryInfo checkRecoverySession(String recoverySessionUuid) {
		return recoverBmrOperation.checkRecoverySession(recoverySessionUuid);
	}

	/**
	 * Starts a machine's recovery operation.
	 *
	 * @param recoverRequest Input DTO describing machine recovery request.
	 * @throws BareMetalRecoveryServiceException
	 */
	public void recover(StartRecoverRequest recoverRequest) throws BareMetalRecoveryServiceException {
		recoverBmrOperation.recover(recoverRequest);
	}

	/**
	 * Stop machine's recovery operation.
	 *
	 * @param restoreId Restore identifier.
	 */
	public void stop(String restoreId) {
		recoverBmrOperation.stop(restoreId);
	}

	/**
	 * Stops any active recovery session that uses the given source repository.
	 *
	 * @param br     Source backup repository.
	 * @param action Action.
	 * @throws JobServiceException
	 */
	public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action) throws JobServiceException {
		recoverBmrOperation.stopAllRunningRecoverySessionsBySourceRepository(br, action);
	}

	/**
	 * Removes the given recovery session.
	 *
	 * @param recoverySessionUuid Session identifier.
	 */
	public void removeRecoverySession(String recoverySessionUuid) {
		recoverBmrOperation.removeRecoverySession(recoverySessionUuid);
	}

	/**
	 * Prepares the recovery image, passing any exception through unwrapped.
	 */
	public void prepareImage() throws Exception{
		patchBmrImageOperation.prepareImage();
	}

	/**
	 * Gets hw info. Executes script on remote host which lists available flash drives.
	 *
	 * @param scriptOutput Collects any buffered messages returned by remote command.
	 * @param hostInfo     Host information.
	 * @return Flash drives.
	 * @throws AgentServiceException
	 */
	public ExecuteCommandResponse getFlashDrives(ByteArrayOutputStream scriptOutput, HostInfo hostInfo)
			throws AgentServiceException {
		ExecuteCommandResponse result = createBootableMediaOperation.getFlashDrives(scriptOutput, hostInfo);
		// scriptOutput is read only after the operation has filled it, so the log holds what the
		// remote script printed. Nothing is logged if the call throws.
		alerter.info(Lang.get("physical.bmr.get.flash.drives", scriptOutput.toString()));
		return result;
	}

	/**
	 * List the desired flash drive content by executing script on the remote machine.
	 *
	 * @param scriptOutput Collects any buffered messages returned by remote command.
	 * @param hostInfo     Host information.
	 * @param path         Path on the flash drive to be listed.
	 * @return Flash drive content based on the path.
	 * @throws AgentServiceException
	 */
	public ExecuteCommandResponse dirFlashDrive(ByteArrayOutputStream scriptOutput, HostInfo hostInfo, String path)
			throws AgentServiceException {
		ExecuteCommandResponse result = createBootableMediaOperation.dirFlashDrive(scriptOutput, hostInfo, path);
		// Logs the listed path together with the collected script output. Nothing is logged when
		// the listing throws.
		alerter.info(Lang.get("physical.bmr.dir.flash.drive", path, scriptOutput.toString()));
		return result;
	}

	/**
	 * Check the connection to the remote machine.
	 *
	 * @param host       Remote machine address.
	 * @param credential Credential to be used to connect to the remote machine.
	 * @return Indicates success or failure of the connection attempt.
	 */
	public CheckConnectionResponseDto checkConnection(String host, Credential credential) {
		return createBootableMediaOperation.checkConnection(host, credential);
	}

	/**
	 * Check if the specified path on the remote machine exists.
	 *
	 * @param c    Credential to be used to connect to the remote machine.
	 * @param path Path which existence has to be checked.
	 * @return Indicates if the path exists or not.
	 * @throws Exception
	 */
	public CheckPathResponseDto checkPath(Credential c, String path) throws Exception {
		return createBootableMediaOperation.checkPath(c, path);
	}

	/**
	 * Gets iso image.
	 *
	 * @param getIsoRequestDto {@link GetIsoRequestDto} Input DTO  describing get iso request for physical machine.
	 * @return Physical iso.
	 * @throws Exception
	 */
	public File getIso(GetIsoRequestDto getIsoRequestDto) throws Exception {
		return getIsoOperation.getIso(getIsoRequestDto);
	}

	/**
	 * Queues a task that creates bootable media on the remote machine while holding an exclusive lock for its address.
	 *
	 * @param createBootableMediaRequestDto {@link CreateBootableMediaRequestDto} Input DTO describing
	 *                                      create bootable media request for given physical machine
	 * @param activityRestart               Activity restart flag passed on to the operation.
	 * @throws Exception
	 */
	public void createBootableMedia(final CreateBootableMediaRequestDto createBootableMediaRequestDto, final boolean activityRestart)
			throws Exception {

		// The task name is one localized string wrapped in another, and it is resolved once, when
		// the task is queued.
		String taskName = Lang.get("physical.bmr.task", Lang.get("physical.bmr.end.create.bootable.media.title"));

		// The task is only queued here, so this method returns before any media is created, and
		// failures inside the task never reach the caller.
		taskExecutorService.queue(taskName, BasicAccountInfo.create(), taskClosureFactory -> {
			// Starts as null so the finally block can still run when acquiring the lock throws;
			// unlock then receives null.
			LockResult lr = null;
			try {
				// The lock key is built from the request's IP address, so only requests for the
				// same address contend for it.
				lr = createBootableMediaOperation.lockIdentifierExclusively(
						createBootableMediaOperation.getCreateBootableLockIdentifier(createBootableMediaRequestDto.getIpAddress()),
						createBootableMediaOperation.LOCK_CREATE_BOOTABLE_MEDIA_ACTION, null, null,
						LockingConstants.LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA);

				// Runs only after the lock call has returned normally.
				createBootableMediaOperation.createBootableMedia(createBootableMediaRequestDto, activityRestart);
			} catch (Throwable t) {
				// Every Throwable, including Errors, is reported only through the alerter, because
				// the task has no caller to rethrow to.
				alerter.error(t);
			} finally {
				// Unlocking in finally releases the lock whether media creation succeeded or
				// failed.
				lockService.unlock(lr);
			}
		});
	}
}
