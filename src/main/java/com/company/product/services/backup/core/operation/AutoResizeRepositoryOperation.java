/*
 * Decides whether an EC2-hosted backup repository's volume should grow or shrink by whole chunks,
 * performs that resize through the volume manager, then reattaches the repository. run hands off
 * to doCheckAndResize, which holds an exclusive resize lock for the whole check, reads current
 * volume info and picks a chunk count. The count comes either from the desired size (manual mode)
 * or from free-space rules (auto mode). doResize detaches the repository, builds the request with
 * constructResizeRepositoryRequest and calls the volume manager. Afterwards the repository is
 * reattached when it was resized or is found detached, and the lock is released in every path.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.volume.VolumeManagerService;
import com.company.product.services.backup.volume.VolumeManagerServiceException;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AutoResizeRepositoryOperation")
public class AutoResizeRepositoryOperation
		extends AbstractRepositoryOperation {

	@Autowired
	protected VolumeManagerService volumeManagerService;

	/**
	 * Upper bound on the total chunk count after growth, compared against the existing chunks plus
	 * the added ones.
	 */
	private final static int MAX_CHUNKS = 50;

	/**
	 * Size ceilings in GB for projected growth; getMaxStorageSize picks the 64-bit one when the
	 * host supports 64-bit EBS repositories.
	 */
	private final static long MAX_STORAGE_SIZE = 16000;

	private final static long MAX_STORAGE_SIZE_64_BIT = 120000;

	public void run(AutoResizeRepositoryRequest request)
			throws BackupServiceException {
		doCheckAndResize(request.getBackupRepository(),request.getProgressListener());
	}

	private void doCheckAndResize(BackupRepository br,
								  ProgressListener progressListener) throws BackupServiceException {

		LockContainer lock = null;
			try {

				// Reattached before any field is read, so the sizes and flags below come from the
				// reattached instance.
				br = gr.reattach(br);

				// If locking throws LockServiceException while no lock was granted, the catch
				// block below returns quietly instead of failing.
				lock = lockForAutoResize(br);

				// Update the volume info
				GetVolumeInfoRequest volumeInfoRequest = constructGetVolumeInfoRequest(br);
				GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(volumeInfoRequest);

				boolean autoSizeEnabled = br.getAutoSizeDesired();

				boolean wasResized = false;
				int chunks = 0;
				long chunkSize = br.getChunkSize(); // GB
				long externalCapacity = volumeInfo.getExternalCapacity();// GB
				// Byte counts become GB by integer division, which truncates: 1.5 GiB of free
				// space counts as 1.
				long capacity = br.getCapacity() / (1024L * 1024L * 1024L);// GB
				long free = br.getFreeSpace() / (1024L * 1024L * 1024L);// GB

				alerter.l7info(Options.prefixedBy(br),
						"services.backup.auto.resize.check", chunkSize,
						externalCapacity, capacity, free, autoSizeEnabled);

				if (!autoSizeEnabled) {
					// Manual mode: only the whole-chunk part of the gap is applied, truncated
					// toward zero. Example: desired 450, external 200, chunk 100 gives delta 250
					// and 2 chunks; desired 50 gives -1 chunk, a shrink.
					if (!br.getStorageSizeDesired().equals(externalCapacity)) {
						long deltaGb = br.getStorageSizeDesired()
								- externalCapacity; 
						chunks = (int) (deltaGb / chunkSize);
						if (chunks != 0) {
							alerter.l7info(Options.prefixedBy(br),
									"services.backup.auto.resize.start1", deltaGb);
							try {
								doResize(br, chunks,progressListener.withSpan(0,90));
								wasResized = true;
							}catch (Throwable t){
								throw new BackupServiceException(t);
							}
						}
						// A nonzero gap smaller than one chunk can't be applied, so the desired
						// size is reverted instead. Example: delta 50 with chunk 100 gives 0
						// chunks.
						if (deltaGb != 0 && chunks == 0) {
							repositoryService.revertDesiredSize(br);
						}
							
					}
				} else {
					boolean userInitiated = false;
					boolean hasCapacity = capacity != 0;
					// With zero capacity the percentage is 0, but hasCapacity also gates both
					// free-space rules, so only the minimum-size rule can fire.
					float freeSpacePercent = hasCapacity ? (free * 100.0f / capacity) : 0;

					Integer minEc2FreeSpaceResizePercent = settingsService
							.getIntegerValue("system.repository.ec2.min.free.space.resize.percent");
					Integer maxEc2FreeSpaceResizePercent = settingsService
							.getIntegerValue("system.repository.ec2.max.free.space.resize.percent");

					// Minimum-size rule: the gap is rounded down to whole chunks but never below
					// one. Example: min 350, external 200, chunk 100 gives 1 chunk. Because this
					// is marked user-initiated, a resize failure is rethrown rather than logged.
					if (br.getMinStorageSizeDesired() > externalCapacity) {
						userInitiated = true;
						chunks = (int) ((br.getMinStorageSizeDesired() - externalCapacity)
								/ chunkSize);
						if (chunks == 0) {
							chunks = 1;
						}
						alerter.l7info(Options.prefixedBy(br),
								"services.backup.auto.resize.rule1", chunks,
								br.getMinStorageSizeDesired(), externalCapacity);
					} else if (hasCapacity && freeSpacePercent < minEc2FreeSpaceResizePercent) {
						// Low free space grows by exactly one chunk, however far below the
						// threshold it is.
						chunks = 1;
						alerter.l7info(Options.prefixedBy(br),
								"services.backup.auto.resize.rule2", chunks,
								freeSpacePercent, minEc2FreeSpaceResizePercent);
					} else if (hasCapacity && free > chunkSize*2 && freeSpacePercent > maxEc2FreeSpaceResizePercent) {
						// Shrink by one chunk only when more than two chunks are free and the free
						// percentage exceeds the maximum.
						chunks = -1;

						// The shrink is checked against projected values. Example: external 500,
						// capacity 500, free 300, chunk 100 gives space 400, free 200, capacity
						// 400 and 50%. It is skipped if the minimum desired exceeds 400 or 50
						// falls below the minimum percent.
						long spaceToRemove = chunks * chunkSize;
						long projectedSpace = externalCapacity + spaceToRemove;
						long projectedFree = free + spaceToRemove;
						long projectedCapacity = capacity + spaceToRemove;
						int projectedSpacePercent = (int) (projectedFree * 100.0f / projectedCapacity);
						if (br.getMinStorageSizeDesired() > projectedSpace
								|| projectedSpacePercent < minEc2FreeSpaceResizePercent) {
							chunks = 0;
							alerter.l7info(Options.prefixedBy(br),
									"services.backup.auto.resize.skip",
									br.getMinStorageSizeDesired(),
									projectedSpace, projectedSpacePercent);
						}
						if (chunks != 0) {
							alerter.l7info(Options.prefixedBy(br),
									"services.backup.auto.resize.rule3",
									chunks,
									free,
									freeSpacePercent, maxEc2FreeSpaceResizePercent
							);
						}

					}

					// Growth limits apply only to positive counts. Example: external 4900, chunk
					// 100, 2 chunks gives 51 total chunks, over MAX_CHUNKS, so nothing is done.
					if (chunks > 0) {
						int projectedTotalChunks = (int) (externalCapacity / chunkSize) + chunks;
						long projectedSpace = externalCapacity + chunks * chunkSize;
						long maxStorageSize = getMaxStorageSize(br);
						if (projectedSpace > maxStorageSize || projectedTotalChunks > MAX_CHUNKS) {
							chunks = 0;
							alerter.l7info(Options.prefixedBy(br),
									"services.backup.auto.resize.skip.limit",
									maxStorageSize,
									MAX_CHUNKS,
									projectedSpace,
									projectedTotalChunks);
						}
					}

					// After a successful resize, storageSize is set from its old value plus chunks
					// times chunk size, so a shrink lowers it. A volume-manager failure is fatal
					// only for the minimum-size rule; otherwise it is logged and the attach step
					// still runs.
					if (chunks != 0) {
						try {
							doResize(br, chunks, progressListener.withSpan(0, 90));
							wasResized = true;
							Long newStorageSize = br.getStorageSize() + chunks * chunkSize;
							/*
							 * This will update storageSize according to
							 * actual resize that just happened (as opposed
							 * to desired storage size).
							 */
							repositoryService.updateStorageSize(br,
									newStorageSize);
						}catch (VolumeManagerServiceException ignored){
							if(userInitiated){
								throw ignored;
							}else {
								//ignore and log
								alerter.error(ignored);
							}
						}
					}

				}

			// Progress split: resize uses 0 to 90, attach 90 to 99, and 100 is reported at the
			// end.
			progressListener.report(90);
			br = gr.reattach(br);
			// Attaching also covers a repository left detached earlier, even when no resize
			// happened. State is recorded as attached only on an OK result.
			if (wasResized || !br.getStateInfo().getAttached()) {
				RepositoryCallResponse response = backupDiscoveryService.attach(br, progressListener.withSpan(90,99));
				if (response.getResult() == REPOSITORY_RESULT.OK) {
					repositoryService.updateRepositoryState(
							new UpdateRepositoryStateRequest(br, true, StateInfo.DETACH_REASON.AUTO));
				}
			}
				progressListener.report(100);
		}catch (Throwable t) {
				// Only a LockServiceException with no granted lock is swallowed. Any other
				// failure, including lock errors after the lock was granted, is wrapped and
				// rethrown.
				boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
				if (cannotLock) { //ignore
					alerter.l7info("common.lock.not.granted2", t.getMessage());
					return;
				}
				throw new BackupServiceException(t);
			}finally {
				// Runs on success, on the quiet lock-failure return and on rethrow alike,
				// including when lock is still null.
				lockService.unlock(lock);
			}
	}

	/**
	 * Detaches first; the state is marked detached only on an OK result, but the resize is
	 * attempted either way. A failed or volume-down response becomes a
	 * VolumeManagerServiceException, which passes through unwrapped so the caller can tell it
	 * apart; everything else is wrapped in BackupServiceException.
	 */
	private void doResize(final BackupRepository br, final int chunks,
						  final ProgressListener progressListener) throws BackupServiceException,
			VolumeManagerServiceException {

		try {

			RepositoryCallResponse detachResponse = backupDiscoveryService.detach(br);
			if (detachResponse.getResult().equals(REPOSITORY_RESULT.OK)) {
				repositoryService.updateRepositoryState(
						new UpdateRepositoryStateRequest(br, false, StateInfo.DETACH_REASON.AUTO));
			}
			ResizeRepositoryRequest request = constructResizeRepositoryRequest(br, chunks, progressListener);

			ResizeRepositoryResponse response = volumeManagerService.resizeRepository(request);
			if (!response.isSuccess() || response.isVolumeDown()) {
				throw new VolumeManagerServiceException(
						response.getReason());
			}

		} catch (VolumeManagerServiceException t) {
			throw t;
		} catch (Throwable t) {
			throw new BackupServiceException(t);
		}

	}

	/**
	 * Fields are copied onto the request inside the lambda passed to read, from a reattached
	 * repository, and the filled request is returned once that call completes. Capacity and free
	 * space are converted to GB with the same truncating division as the caller.
	 */
	private ResizeRepositoryRequest constructResizeRepositoryRequest(
			BackupRepository repository, int chunks,
			ProgressListener progressListener) throws Exception {

		final ResizeRepositoryRequest request = new ResizeRepositoryRequest();

		gr.read(() -> {
			final BackupRepository br =
					gr.reattach(repository);

			TransporterHost th = br.getTransporterHostDesired();

			Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
			AwsDiscoveryItem di = region.getDiscoveryItem();

			AwsEc2Cloud cloud = new AwsEc2Cloud(di, region.getUuid(),
					alerter, brandingResolver, volatileObjectService);


			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

			request.setEncrypted(br.getEncryption())
					.setEncryptionPassword(br.getEncryptionPassword())
					.setChunkSize(br.getChunkSize())
					.setVolumeType(br.getVolumeType())
					.setChunks(chunks)
					.setOsPath(br.getPathDesired())
					.setHost(th.getHost())
					.setInstance(deploymentInfo.getEc2Instance())
					.setKeyMaterial(deploymentInfo.getKeyMaterial())
					.setProgressListener(progressListener)
					.setSupport64BitAmazonEbsRepository(deploymentInfo
							.getSupport64BitAmazonEbsRepository())
					.setCloud(cloud).setCapacity(
							br.getCapacity() / (1024L * 1024L * 1024L))// GB
					.setFreeSpace(
							br.getFreeSpace() / (1024L * 1024L * 1024L))// GB
					.setUserName(deploymentInfo.getUserName())
					.setSshPort(deploymentInfo.getSshPort());
		});
		return request;
	}

 /**
  * Chooses the size ceiling from the 64-bit EBS flag on the desired transporter host's deployment
  * info.
  */
 private long getMaxStorageSize(BackupRepository br){
	 boolean support64BitAmazonEbsRepository = br.getTransporterHostDesired().getAwsDeploymentInfo().getSupport64BitAmazonEbsRepository();
	 return support64BitAmazonEbsRepository ? MAX_STORAGE_SIZE_64_BIT : MAX_STORAGE_SIZE;
 }


	/**
	 * Takes an exclusive lock with the RESIZE reason and a localized owner label.
	 * LockServiceException is rethrown unchanged so the caller can recognise a lock that was not
	 * granted.
	 */
	private LockContainer lockForAutoResize(BackupRepository br)
			throws LockServiceException, BackupServiceException {
		LockContainer lock = null;
		LockOwner owner = toLockOwner(Lang
				.get("services.backup.repo.lock.resize"));
		try {
			lock = lockExclusively(br, owner,
					LockingConstants.LOCK_REASON.RESIZE);
			return lock;
		} catch (LockServiceException e) {
			throw e;
		}
	}

}
