/*
 * Keeps the file index in step with backup data: each savepoint, backup object or repository
 * removal event is passed to FileIndexingService, which deletes the matching index archive files
 * and database rows. When a tenant is enabled, a background task is queued to clear the index temp
 * folder. Listener methods throw FileIndexingServiceException to the event caller, while the
 * tenant task logs failures through the main alerter instead.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FileIndexingEventHandlingService implements TenantLifecycleAware {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private FileIndexingService fileIndexingService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@PostConstruct
	private void init() {
		// Registers this instance's listener methods with the main alerter once dependencies are
		// injected.
		alerter.addListenersForInstance(this);
	}

	@Override
	public void tenantEnable (TenantLifecycleRequest request) {
		// The cleanup runs as a queued task under a system account built from the request's tenant
		// id, so tenant enabling does not wait for the folder deletion.
		taskExecutorService.queue(Lang.get("services.file.indexing.delete.all.temp.folders"),
			BasicAccountInfo.createSystem(request.getTid()), factory -> {
				try {
					fileIndexingService.deleteFileIndexingTempFolder();
				} catch (Exception e) {
					// Errors are logged rather than rethrown so a failed cleanup stays inside the
					// task.
					alerter.error(e);
				}
			});
	}
	
	@EventListener
	private void onSavepointBulkRemovedEvent (SavepointBulkRemovedEvent event) throws FileIndexingServiceException {
		// Bulk and single savepoint events carry their ids through differently named getters, but
		// both end in the same per-id deletion.
		List<Long> spIds = event.getSpIds();
		fileIndexingService.deleteSavepoint (spIds);
	}
	
	@EventListener
	private void onSavepointRemovedEvent (SavepointRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSpIdList();
		fileIndexingService.deleteSavepoint (spIds);
	}
	
	@EventListener
	private void onBackupObjectBulkRemovedEvent (BackupObjectBulkRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSavepointIdList();
		
		// When the event says it comes before a repository removal, nothing is deleted here; the
		// repository handler later removes that repository's whole index by UUID.
		if (!event.isBeforeRepositoryRemoval()) {
			fileIndexingService.deleteSavepoint (spIds);
		}
	}
	
	@EventListener
	private void onBackupRepositoryRemovedEvent (BackupRepositoryRemovedEvent event) throws FileIndexingServiceException {
		// A null repository UUID returns without any work inside deleteSavepointsByRepository.
		fileIndexingService.deleteSavepointsByRepository (event.getBackupRepositoryUuid());
	}
	
	@EventListener
	private void onBackupObjectRemovedEvent (BackupObjectRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSavepointIdList();
		fileIndexingService.deleteSavepoint (spIds);
	}
	
}
