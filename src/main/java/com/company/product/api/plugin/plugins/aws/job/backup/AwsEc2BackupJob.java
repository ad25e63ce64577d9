/*
 * Carries the inputs of one EC2 instance backup: job name, uuid and start time, a byte-array
 * custom state, the AWS account, the instance and its metadata, the source and target
 * transporters, the repository, the backup object, a volume map and a full-backup flag.
 */
package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import java.util.Map;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Backs up one EC2 instance into a repository.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsEc2BackupJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	/**
	 * Lombok's equals compares this array and sourceVmMetadata by content.
	 */
	private byte[] customState;

	private AwsAccountInfo sourceHostInfo;

	private InstanceInfo sourceVm;

	private byte[] sourceVmMetadata;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository targetBackupRepository;

	private JobObjectInfo targetBackupObject;

	/**
	 * Has no initializer, so it stays null until set.
	 */
	private Map<String, Boolean> volumeMapping;

	/**
	 * False unless set.
	 */
	private boolean fullBackup;
}
