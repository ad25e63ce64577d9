package com.company.product.services.event.rendering.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * @see EventRenderingIntegration
 */
public abstract class AbstractEventRenderingIntegration implements EventRenderingIntegration {

	// Used to translate not-applicable parts of the title and textual representation
	private static final String NA = "common.na";

	/**
	 * Returns basic JobTypeDescriptor filled with default localized values for the given job activity type.
	 * Hypervisor can override some of it. It's allowed for the activity type to return different JobTypeDescriptors depending on some environment
	 * specific parameters.
	 *
	 * @param activity the job activity type
	 * @param keyHvType key used to look for the environment depending values in a I18N bundle. E.g. vmWare, hyperV, xen etc.
	 * @param keySourceObject key used to look for the source object in a I18N bundle
	 * @param keyTargetObject key used to look for the target object in a I18N bundle
	 * @param keyDisk key used to look for the object(s) disk in a I18N bundle
	 * @param keySnapshot key used to look for the snapshot in a I18N bundle
	 * @param keyStorage key used to look for the target storage in a I18N bundle
	 * @param keyHost key used to look for the host in a I18N bundle
	 * @return the {@link JobTypeDescriptor}
	 *
	 * @throws com.company.product.services.core.exceptions.FeatureNotSupportedException in case of unsupported job activity type
	 */
	protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, final String keyHvType,
			final String keySourceObject, final String keyTargetObject, final String keyDisk, final String keySnapshot, String keyStorage, String keyHost) {

		// Switch on a null activity throws NullPointerException before any case is tried. Any
		// constant without a case here falls through to the exception below.
		switch (activity) {
			case NONE:
				// NONE fills every text key with the not-applicable key but still passes the
				// object keys through, so object names can still be rendered.
				return new JobTypeDescriptor(NA, NA, NA, NA, NA, keySourceObject, NA, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case REPLICATION:
				// Hypervisor-specific keys are built by prefixing keyHvType. For example, "xen"
				// gives "xen.job.type.replication".
				return new JobTypeDescriptor("common.replication", keyHvType + ".job.type.replication", "common.replicate", "common.replicating", "common.replicated", keySourceObject, "common.replica", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case REAL_TIME_REPLICATION:
				return new JobTypeDescriptor("common.realtime.replication", keyHvType + ".job.type.real.time.replication", "common.replicate", "common.replicating", "common.replicated", keySourceObject, "common.replica", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case BACKUP:
				return new JobTypeDescriptor("common.backup", keyHvType + ".job.type.backup", "common.back_up", "common.backingup", "common.backedup", keySourceObject, "common.vm_backup", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case BACKUP_COPY:
				// BACKUP_COPY ignores keyHvType and keySourceObject. Both its source and target
				// render as the backup key.
				return new JobTypeDescriptor("common.copy", "common.job.type.backup.copy", "common.copy", "common.copying", "common.copied", "common.vm_backup", "common.vm_backup", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case RECOVER_BACKUP:
				// The source here is the backup key rather than keySourceObject, because a backup
				// is what gets recovered.
				return new JobTypeDescriptor("common.recovery_backup", keyHvType + ".job.type.recovery", "common.recover_backup", "common.recovering_backup", "common.recovered_backup", "common.vm_backup", keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case RECOVER_VM:
				return new JobTypeDescriptor("common.recovery_vm", keyHvType + ".job.type.recovery", "common.recover_vm", "common.recovering_vm", "common.recovered_vm", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case FLASH_BOOT:
				return new JobTypeDescriptor("common.flashboot", keyHvType + ".job.type.flash.boot", "common.flash_boot", "common.flash_booting", "common.flash_booted", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case VM_VERIFICATION:
				// Without a hypervisor-specific type key, verification always shows the
				// not-applicable text for the type.
				return new JobTypeDescriptor("common.vm_verification", NA, "common.vm_verify", "common.vm_verifying", "common.vm_verified", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case EXCHANGE_LOG_TRUNCATION:
				return new JobTypeDescriptor("common.exchange_log_truncation", NA, "common.exchange_log_truncation", "common.exchange_log_truncation", "common.exchange_log_truncation", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case SQL_LOG_TRUNCATION:
				return new JobTypeDescriptor("common.sql_log_truncation", NA, "common.sql_log_truncation", "common.sql_log_truncation", "common.sql_log_truncation", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case SITE_RECOVERY:
				return new JobTypeDescriptor("common.site_recovery", "common.job.type.site.recovery", "common.site_recovery", "common.site_recovery", "common.site_recovery", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			// Both failover kinds deliberately share one descriptor, including the
			// replica.failover type key.
			case FAILOVER:
			case REAL_TIME_REPLICA_FAILOVER:
				return new JobTypeDescriptor("common.failover", keyHvType + ".job.type.replica.failover", "common.failover", "common.failover", "common.failover", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case FAILBACK:
				return new JobTypeDescriptor("common.failback", keyHvType + ".job.type.replica.failback", "common.failback", "common.failback", "common.failback", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			// Both tape recoveries share the ".job.type.recovery.tape" type key and differ only in
			// their generic keys.
			case RECOVER_BACKUP_FROM_TAPE_TO_REPO:
				return new JobTypeDescriptor("common.recovery_backup_from_tape_to_repo", keyHvType + ".job.type.recovery.tape", "common.recovery_backup_from_tape_to_repo", "common.recovery_backup_from_tape_to_repo", "common.recovery_backup_from_tape_to_repo", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
			case FILE_LEVEL:
				// FILE_LEVEL replaces both disk slots with the folder key and ignores keyDisk.
				// Every other case passes keyDisk into those two slots.
				return new JobTypeDescriptor("common.filelevel.backup", "common.job.type.backup.filelevel", "common.back_up", "common.backingup", "common.backedup", keySourceObject, "common.vm_backup", "physical.folder", "physical.folder", keySnapshot, keyStorage, keyHost);
			case RECOVER_BACKUP_FROM_TAPE_TO_VM:
				return new JobTypeDescriptor("common.recovery_backup_from_tape_to_vm", keyHvType + ".job.type.recovery.tape", "common.recovery_backup_from_tape_to_vm", "common.recovery_backup_from_tape_to_vm", "common.recovery_backup_from_tape_to_vm", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
		}

		// Reached only for an activity with no case above.
		throw new FeatureNotSupportedException("Unsupported job activity type " + activity);
	}
}
