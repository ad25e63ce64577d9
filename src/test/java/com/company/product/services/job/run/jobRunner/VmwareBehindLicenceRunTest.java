package com.company.product.services.job.run.jobRunner;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs 8, 9, 14 and 15 behind the repository licence check.
 */
public class VmwareBehindLicenceRunTest {

    /** A local repository on its own (emulated) transporter, as the repository facade's create builds it. */
    public static BackupRepository repository(String name) throws Exception {
        File folder = Files.createTempDirectory(name).toFile();
        return ProgramInside.system(() -> {
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(false).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath())
                    .setPreventModification(false);
            BackupRepository br = ProgramInside.bean(BackupService.class).create(request);
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(br));
            return br;
        });
    }
}
