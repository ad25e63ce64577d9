/*
 * Recovers a NAS file share backup through the NAS open and recovery operations rather than the
 * console facade. The test first builds a file-level backup and writes a folder tree into the
 * emulated mount folder of that backup and savepoint. It then opens a session and waits for the
 * open operation. Next it recovers one folder to a CIFS share path and waits for that operation as
 * well. Last, it polls the activity list until the recovery, found by the unique name, is
 * completed. Both waits poll the same session context, which the ephemeral data service holds
 * under the session uuid.
 */
package com.company.product.services.rts.nas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.rts.core.operations.NasRecoveryOperation;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;

/**
 * NAS file recovery from its service (no console facade reaches it unlicensed): an item recovery session is
 * opened on a file share backup in an emulated repository and a folder of it is recovered to another share (the
 * share emulator's folder of that share); the recovery shows as a completed activity.
 */
class NasFileRecoveryTest {

    @Test
    void recoversAFolderOfAShareBackupToAnotherShare() throws Exception {
        String name = "nasr-" + System.nanoTime();
        NasPluginBackupObject pbo = new NasPluginBackupObject();
        // A file-level source type with one plugin savepoint attached is what the backup helper
        // turns into a program savepoint.
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL);
        NasPluginSavepoint psp = new NasPluginSavepoint();
        pbo.getSavepoints().add(psp);
        Savepoint sp = FileLevelRecoverySessionTest.backup(name, pbo, psp);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getBackupObject(sp));
        // The backup object has to come out as NAS, or the NAS open operation would not be the
        // right one for it.
        assertEquals(CommonConstants.HvType.NAS, bo.getHvType());
        // Builds the mount path from the repository emulator folder, the mount folder, the backup
        // uuid, the savepoint uuid, disk-0 and share. Files written here are what the session
        // shows under disk-0/share.
        File share = new File(new File(new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), sp.getUuid()), "disk-0"), "share");
        Files.createDirectories(new File(share, "Projects/2026").toPath());
        Files.writeString(new File(share, "Projects/2026/plan.txt").toPath(), "the plan");

        // Opening is asynchronous: it returns a session uuid and an operation id, and the test
        // turns off OLR support and app scan.
        OpenResponse open = ProgramInside.system(() -> ProgramInside.bean(NasSessionOpenOperation.class).run(new OpenRequest()
                .setHvType(CommonConstants.HvType.NAS).setType(ResourceConstants.TYPE.BACKUP_OBJECT).setId(bo.getId())
                .setSpId(sp.getId()).setUserSessionId("nas-test").setOlrSupport(false).setAppScan(false)));
        // The session context is stored in ephemeral data under ITEM_RECOVERY_SERVICE, and its
        // operations map is what waitFor polls.
        AbstractSessionContext<?, ?> context = ProgramInside.bean(EphemeralDataService.class).get("ITEM_RECOVERY_SERVICE", open.getSessionUuid());
        waitFor(context, open.getOperationId());

        NasRecoveryRequest request = new NasRecoveryRequest();
        request.setSessionUuid(open.getSessionUuid());
        request.setRecoveryType(CommonRecoveryRequest.RecoveryType.CUSTOM);
        request.setLocation(CommonRecoveryRequest.ExportLocation.CIFS);
        // The selected path is relative to the session root, and the folder itself is recovered,
        // so the target gets Projects/2026/plan.txt below the share path.
        request.setSelectedPaths(List.of("disk-0/share/Projects"));
        // The UNC server, share and folder segments map onto the share emulator folder, as the
        // read below shows: \\filer2\restore\<name> becomes filer2/restore/<name>.
        request.setPathToTheShare("\\\\filer2\\restore\\" + name);
        String recovery = ProgramInside.system(() -> ProgramInside.bean(NasRecoveryOperation.class).run(request));
        waitFor(context, recovery);
        File recovered = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), "filer2/restore/" + name + "/Projects/2026/plan.txt");
        assertEquals("the plan", Files.readString(recovered.toPath()));

        // the recovery is an activity of the activities page, completed once the files are back
        ActivityService activities = ProgramInside.bean(ActivityService.class);
        // Stays null while the search by the unique name finds no activity.
        Activity.STATUS status = null;
        // Polls every 200 ms for at most 10 seconds, stopping early once the first activity found
        // is completed.
        for (long end = System.currentTimeMillis() + 10_000; status != Activity.STATUS.COMPLETED && System.currentTimeMillis() < end; Thread.sleep(200)) {
            List<Activity> found = ProgramInside.system(() -> activities.getActivities(0, 10, name)).getActivities();
            status = found.isEmpty() ? null : found.get(0).getStatus();
        }
        assertEquals(Activity.STATUS.COMPLETED, status);
    }

    /**
     * Polls the operation every 200 ms. The assertion fails at once, with the operation's reason
     * as the message, if the operation has failed or 30 seconds have passed. The method returns
     * only after the operation has succeeded.
     */
    private static void waitFor(AbstractSessionContext<?, ?> context, String operationId) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(200)) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            assertTrue(!operation.isFailed() && System.currentTimeMillis() < end, String.valueOf(operation.getReason()));
            if (operation.isSucceeded()) {
                return;
            }
        }
    }
}
