package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers an EC2 instance from a savepoint on a tape cartridge. A savepoint chain is read one savepoint a call;
 * the instance launched by the first call is kept in the custom state and completed by the following ones.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsEc2TapeBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	/** The cartridge the savepoint is read from. */
	private PluginBackupDataStorage sourceBackupDataStorage;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private String internalSourceIdentifier;

	private BackupEncryptionInfo backupEncryptionInfo;

	private boolean singleRecoveryPoint;

	private boolean lastRecoveryPoint;

	private boolean nextSavepoint;

	private AwsAccountInfo targetHostInfo;

	private InstanceInfo targetVm;

	private String targetInstanceName;

	private String targetInstanceType;

	private List<NicInfo> networkInterfaces = new ArrayList<>();

	private Long bandwidthLimit;
}
