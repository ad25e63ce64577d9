package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job emulator of the Microsoft 365 plugin. A backup writes the item (a mailbox, OneDrive, site or team of the
 * tenant) into the emulated repository as one data file of a new savepoint of the item's backup object, as the
 * machine backups do with their disks: in full on the first run, on a full backup and after the delta state was
 * reset, else incrementally. The savepoint keeps the item's content (see {@link #content}). Backup copies go
 * through the shared emulator.
 */
public class Office365JobEmulatorService extends AbstractJobEmulatorService {

	public Office365JobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		logEventsWhenNoListener(request);
		if (request.getJob() instanceof BackupCopyJob copy) {
			return doBackupCopy(copy, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),
					request.getJobEventListener());
		} else if (request.getJob() instanceof Office365BackupJob j) {
			if (j.getDiffTrackingMode() != null && j.getDiffTrackingMode() != JobConstants.DIFF_TRACKING_MODE.PROPRIETARY) {
				throw new FeatureNotSupportedException("Microsoft 365 has no " + j.getDiffTrackingMode() + " change tracking");
			}
			final String guid = j.getSourceItem() == null ? null : j.getSourceItem().getIdentifier();
			final String name = j.getSourceItem() == null ? null : j.getSourceItem().getName();
			final byte[] content = guid == null ? null : content(guid, j.getSourceItemType(), j);
			// an item of unknown size is as large as its content
			final List<PboDisk> contents = guid == null ? List.of() : List.of(new PboDisk().setIdentifier(guid)
					.setName(j.getSourceItemType() + " " + name)
					.setCapacityKb(Math.max(1L, (j.getSourceItemSize() == null ? content.length : j.getSourceItemSize()) / 1024)));
			final boolean full = j.isFullBackup() || j.isResetDifferentialState() || j.getCustomState() == null;
			// the logical step of the item's content that the backup is in, as the Microsoft 365 plugin reports it
			request.getJobProgressListener().reportLogicalSteps(List.of(new LogicalStepInfo(switch (String.valueOf(j.getSourceItemType())) {
				case "MAILBOX" -> "MAILBOX_BACKUP_PROCESS_CONTENT";
				case "ONEDRIVE" -> "ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT";
				case "SHAREPOINT" -> "SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT";
				default -> "TEAM_BACKUP_ITEM_METADATA_AND_CONTENT";
			}, Job.JobState.RUNNING)));
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(), guid, name, contents,
					full, content), BACKUP_KIND, request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener(), request);
		}
		throw new FeatureNotSupportedException("Microsoft 365 emulator does not run "
				+ (request.getJob() == null ? null : request.getJob().getClass().getSimpleName()));
	}

	/**
	 * The item's content as the savepoint keeps it: its type and the mails, files or posts that the tenant content
	 * file (system property "office365.emulator.content", JSON of item id to its items) holds for it; none without.
	 * An item of a kind ("kind": mail, calendarEvent, contact or oneNote) that the job does not back up is left out.
	 */
	static byte[] content(final String guid, final String type, final Office365BackupJob j) {
		final String file = System.getProperty("office365.emulator.content");
		final JsonObject content = new JsonObject();
		content.addProperty("type", type);
		try {
			final JsonObject tenant = file == null || !new File(file).isFile() ? new JsonObject()
					: JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
			final JsonArray items = new JsonArray();
			(tenant.has(guid) ? tenant.getAsJsonArray(guid) : new JsonArray()).forEach(i -> {
				final Boolean backedUp = !i.getAsJsonObject().has("kind") ? null : switch (i.getAsJsonObject().get("kind").getAsString()) {
					case "mail" -> j.getBackupEmailMessages();
					case "calendarEvent" -> j.getBackupCalendarEvents();
					case "contact" -> j.getBackupContacts();
					case "oneNote" -> j.getBackupOneNotes();
					default -> null;
				};
				if (!Boolean.FALSE.equals(backedUp)) {
					items.add(i);
				}
			});
			content.add("items", items);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return content.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A Microsoft 365 backup writes Microsoft 365 backup objects and savepoints.
	 */
	static final VmBackupKind BACKUP_KIND = new VmBackupKind() {
		@Override
		public AbstractPluginBackupObject newBackupObject() {
			return new Office365PluginBackupObject();
		}

		@Override
		public AbstractPluginSavepoint newSavepoint(final String itemGuid) {
			return new Office365PluginSavepoint().setSourceIdentifier(itemGuid);
		}

		@Override
		public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
				final String[] savepointUuids, final String reason) {
			return new BackupFinished(state, bo, copied, savepointUuids, reason);
		}
	};

	/**
	 * Final report of a Microsoft 365 backup.
	 */
	static class BackupFinished extends AbstractBackupFinishedJobStateInfo {
		BackupFinished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied, final String[] savepointUuids,
				final String reason) {
			super(state, bo, copied, (long) (copied * 1.5), savepointUuids, reason);
		}
	}
}
