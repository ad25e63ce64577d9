package com.company.product.hypervisors.physical.bmr.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 36: a bare-metal recovery session of a booted machine. A session needs a backup and a recovery point; a recovery
 * needs a disk mapping; a recovery of a backup the server does not have ends failed with its completion event; a
 * removed session is gone.
 */
class BareMetalRecoveryServiceTest {

    @Test
    void sessionRulesAndFailedRecovery() throws Exception {
        BareMetalRecoveryService service = ProgramInside.bean(BareMetalRecoveryService.class);
        assertThrows(BareMetalRecoveryServiceException.class,
                () -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost("bmr-hyp")));
        String uuid = ProgramInside.system(() -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost("bmr-hyp")
                .setIpAddress("10.0.9.9").setBackupObjectVid("BACKUP_OBJECT-999999").setSavepointVid("SAVEPOINT-999999"))).getSessionUuid();
        assertThrows(BareMetalRecoveryServiceException.class, () -> service.recover(new StartRecoverRequest().setSessionUuid(uuid)));
        assertThrows(BareMetalRecoveryServiceException.class, () -> service.recover(new StartRecoverRequest().setSessionUuid("no-such-session")
                .setDisksMapping(Map.of("disk0", "/dev/sda"))));

        ProgramInside.system(() -> {
            service.recover(new StartRecoverRequest().setSessionUuid(uuid).setDisksMapping(Map.of("disk0", "/dev/sda")));
            return null;
        });
        RecoveryInfo info = service.checkRecoverySession(uuid);
        for (long end = System.currentTimeMillis() + 20_000; info.getState() == RecoveryInfo.STATE.RUNNING
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            info = service.checkRecoverySession(uuid);
        }
        assertEquals(RecoveryInfo.STATE.FAILED, info.getState());
        assertNotNull(info.getLastEvent());
        service.removeRecoverySession(uuid);
        assertNull(service.checkRecoverySession(uuid));
    }
}
