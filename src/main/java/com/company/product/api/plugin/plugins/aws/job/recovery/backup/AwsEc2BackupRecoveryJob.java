/*
 * Carries the inputs of an EC2 instance recovery from a savepoint: job name, uuid and start time,
 * a byte-array custom state, the repository, backup object and savepoint to read, the AWS account,
 * the target instance with its name and type, and the network interfaces.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Recovers an EC2 instance from a savepoint.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AwsEc2BackupRecoveryJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	/**
	 * Lombok's equals and hashCode compare this array by content.
	 */
	private byte[] customState;

	private PluginBackupRepository sourceBackupRepository;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private AwsAccountInfo targetHostInfo;

	/**
	 * Both this and targetHostInfo stay null until set, since neither has an initializer.
	 */
	private InstanceInfo targetVm;

	private String targetInstanceName;

	private String targetInstanceType;

	/**
	 * Starts as an empty ArrayList, so interfaces can be added right after the no-argument
	 * constructor; a setter can still replace it, even with null.
	 */
	private List<NicInfo> networkInterfaces = new ArrayList<>();
}
