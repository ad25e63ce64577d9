package com.company.product.api.plugin.plugins.physical.job.recovery.bmr;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Bare-metal recovery of a physical machine backup: the source transporter reads the savepoint from the repository and
 * the transporter running on the machine booted from the recovery media (targetTransporter) writes each backed-up disk
 * to the machine's disk it is mapped to (disksMapping: backed-up disk to disk of the booted machine).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BareMetalRecoveryJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository sourceBackupRepository;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private Map<String, String> disksMapping;
}
