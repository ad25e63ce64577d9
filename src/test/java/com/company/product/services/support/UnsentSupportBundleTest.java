/*
 * Inside the program's process, creates a support bundle with no send, log or database target
 * twice in a row. After each creation it reads the stored bundle's state through the resolver and
 * expects READY.
 */
package com.company.product.services.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;

import org.junit.jupiter.api.Test;

/**
 * A support bundle generated with no send target is finished (READY), so the next one can be made.
 */
class UnsentSupportBundleTest {

    @Test
    void bundleWithoutTargetIsReadyAndTheNextOneIsMade() throws Exception {
        SupportService support = ProgramInside.bean(SupportService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Two rounds, so the second create runs after a finished bundle already exists.
        for (int i = 0; i < 2; i++) {
            SupportBundle bundle = ProgramInside.system(() -> support.create(new CreateSupportBundleRequest().setTarget(SupportBundle.TARGET.NONE)
                    .setLogCollectionTarget(CreateSupportBundleRequest.LOG_COLLECTION_TARGET.NONE)
                    .setDatabaseCollectionTarget(CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.NONE)));
            // The state is read again by id inside readAndReturnInNew, not taken from the object
            // create returned.
            assertEquals(SupportBundle.STATE.READY, ProgramInside.system(() -> gr.readAndReturnInNew(
                    new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            // Unchecked cast: execute is generic in T, and the result is only
                            // compared with an enum.
                            return (T) gr.get(SupportBundle.class, bundle.getId()).getState();
                        }
                    })));
        }
    }
}
