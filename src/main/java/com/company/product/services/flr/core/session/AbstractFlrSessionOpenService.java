/*
 * Supplies the file-level hooks of the session open through the universal plugin.
 * repositoryService gives a repository service from a new plugin instance, and newOpenRequest
 * copies the open settings into an FlrOpenRequest. After the open,
 * newContextFilesystemObjectNameResolver gives the disks and partitions it found their display
 * names, and getOpenResultFoundFlag counts the databases. Subclasses supply only the creation of
 * the plugin session.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Opening of file-level sessions through the universal plugin's repository service: the open
 * request carries the application scan, the timeout, progress and the recovery point's encryption;
 * the session's disks and partitions get the names the user sees ("Disk 1", "Volume 1").
 */
public abstract class AbstractFlrSessionOpenService<T extends AbstractSessionContext<T, S>, S extends FlrSession>
        extends AbstractSessionOpenService<T, S, FlrOpenRequest, FlrOpenResult> {

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * The repository service of a new universal plugin instance.
     */
    protected RepositoryService repositoryService() throws PluginServiceException {
        // A new plugin instance is created on every call, logging through both the session alerter
        // and the dump alerter; nothing is kept between calls.
        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                new PluginLogServiceImpl(alerter, alerterDump));
        return plugin.getRepositoryService();
    }

    @Override
    protected FlrOpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE applicationType, int operationTimeoutSeconds,
                                            ItemProgressListener progressListener, List<String> originalDriveUuids,
                                            BackupEncryptionInfo backupEncryptionInfo) {
        // Every value is copied as given; nulls pass through unchanged.
        FlrOpenRequest request = new FlrOpenRequest();
        request.setAppScan(appScan);
        request.setApplicationType(applicationType);
        request.setOperationTimeoutSeconds(operationTimeoutSeconds);
        request.setProgressListener(progressListener);
        request.setOriginalDriveUuids(originalDriveUuids);
        request.setBackupEncryptionInfo(backupEncryptionInfo);
        return request;
    }

    @Override
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(FlrOpenResult openResult) {
        FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
        // A result without disks yields an empty resolver instead of failing.
        if (openResult.getDisks() == null) {
            return resolver;
        }
        // Disks are numbered from 1 in the order the result lists them, and partitions from 1
        // within each disk. For example, two disks, the first with two partitions and the second
        // with none, give Disk 1/Volume 1, Disk 1/Volume 2, and Disk 2 alone.
        int diskNumber = 0;
        for (FlrDisk disk : openResult.getDisks()) {
            String diskName = "Disk " + (++diskNumber);
            FlrPartition[] partitions = disk.getPartitions();
            // A disk without partitions is still registered, under its disk name only, so paths on
            // it can be resolved.
            if (partitions == null || partitions.length == 0) {
                resolver.addDevice(disk, diskName);
                continue;
            }
            int partitionNumber = 0;
            for (FlrPartition partition : partitions) {
                // The pre-increment makes the first partition of each disk "Volume 1", since
                // partitionNumber starts at 0 for every disk.
                resolver.addDevice(disk, diskName, partition, "Volume " + (++partitionNumber));
            }
        }
        return resolver;
    }

    @Override
    protected int getOpenResultFoundFlag(FlrOpenResult openResult) {
        // The found flag is the number of databases found, and 0 when the result lists none.
        return openResult.getDatabases() == null ? 0 : openResult.getDatabases().length;
    }
}
