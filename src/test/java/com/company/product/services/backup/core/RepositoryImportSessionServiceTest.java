/*
 * Marks a freshly created repository as waiting for import approval, then runs the master tenant's
 * after-enable step with the startup reason, as a restart would, and expects the repository to be
 * gone afterwards.
 */
package com.company.product.services.backup.core;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;

/**
 * Behind the repository licence check: a repository whose import a restart left waiting for approval is
 * removed when the tenant has started.
 */
class RepositoryImportSessionServiceTest {

    @Test
    void anImportLeftWaitingForApprovalIsRemovedAfterTheTenantsStart() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository repository = VmwareBehindLicenceRunTest.repository("ris" + System.nanoTime());
        ProgramInside.system(() -> {
            // The flag is set through a write, so it is stored before the tenant step looks for
            // pending imports.
            gr.write(() -> gr.get(BackupRepository.class, repository.getId()).getStateInfo().setImportApprovalPending(true));
            ProgramInside.bean(TenantInitializationService.class).runAfterEnable(MultitenancyConstants.MASTER_TENANT_UUID, "master", false,
                    null, MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
            return null;
        });
        // The repository is read again in a separate system call, where null means the startup
        // step deleted it.
        assertNull(ProgramInside.system(() -> gr.get(BackupRepository.class, repository.getId())));
    }
}
