/*
 * Gets two real-time replication services for one new host name on two different ports, using one
 * as the capture daemon and the other as the journal. Each call names a session or a replica
 * machine id. The test checks that a session is known only to the service it was configured on. It
 * also checks that saving reference points into a replica's journal adds extents and gives
 * recovery points newest first, and that stopping a session ends it. Random host and session ids
 * keep this test apart from state the emulators hold from elsewhere.
 */
package com.company.product.emulation.plugin.vmware.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The emulated real-time replication components of the VMware plugin (the IO filter daemon of a host and
 * the journal service of a transporter): a capture session runs until stopped, the replica's journal grows by
 * extents and each saved reference point becomes a recovery point to fail over to.
 */
class RealtimeReplicationServiceEmulatorTest {

    /**
     * One test because the steps build on each other: configure a session, work the journal, then
     * stop the session.
     */
    @Test
    void sessionJournalAndRecoveryPoints() throws Exception {
        LogService logs = new LogService() {
            public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(RealtimeReplicationServiceEmulatorTest.class); }
            public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
        };
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        // The plugin is cast to VmwarePlugin, which offers getRealtimeReplicationService; the log
        // service is set first.
        VmwarePlugin plugin = (VmwarePlugin) factory.createPlugin(PluginConstants.PLUGIN_TYPE.VMWARE).setLogService(logs);
        // A random host name keeps this test's host apart from any other host the emulators have
        // seen.
        String host = "esxi-" + UUID.randomUUID();
        // Both requests name the same host and the same other arguments, so only the port tells
        // the two services apart.
        RealtimeReplicationService daemon = plugin.getRealtimeReplicationService(
                new GetRealtimeReplicationServiceRequest(host, 33088, "vid", null, null));
        RealtimeReplicationService journal = plugin.getRealtimeReplicationService(
                new GetRealtimeReplicationServiceRequest(host, 33089, "vid", null, null));

        String session = "s-" + UUID.randomUUID();
        // Configuring the session with the current time and an empty JSON config makes it ACTIVE
        // on the daemon.
        daemon.sendRequest(new SetConfigRequest(session, System.currentTimeMillis(), "{}"));
        assertEquals("ACTIVE", ((GetSessionStatusResponse) daemon.sendRequest(new GetSessionStatusRequest(session))).getStatus());
        // the session lives in the component it was configured on
        GetSessionStatusResponse elsewhere = journal.sendRequest(new GetSessionStatusRequest(session));
        // The journal service does not know the daemon's session, so the status request fails with
        // UNKNOWN_SESSION_ID.
        assertFalse(elsewhere.isSuccessful());
        assertEquals(Constants.ERROR.UNKNOWN_SESSION_ID, elsewhere.getError());

        // two reference points saved into the journal of the replica: two recovery points, newest first
        String replica = "vm-2001";
        // Each round takes the last extent of the replica's journal, copies it with a reference id
        // set, and saves it; the journal then holds one more extent.
        for (String ref : List.of("ref-1", "ref-2")) {
            // The replica's journal already lists at least one extent before any save, or getLast
            // would throw.
            List<JournalExtent> extents = journal.getJournalExtents(new GetJournalExtentsRequest().setMorId(replica)).getJournalExtentList();
            JournalExtent open = new JournalExtent(extents.getLast()).setRefId(ref);
            assertTrue(journal.saveReferencePointToJournalExtent(new SaveReferencePointRequest().setVmMorId(replica)
                    .setJournalExtent(open)).isSuccessful());
            // A short sleep gives the two reference points different times, so the newest-first
            // order checked below does not rest on equal times.
            Thread.sleep(5);
        }
        GetJournalRecoveryPointResponse points = journal.getJournalRecoveryPoint(new GetJournalRecoveryPointsRequest().setVmMorId(replica));
        assertEquals(2, points.getTotalCount());
        // ref-2 was saved last, so it comes first.
        assertEquals(List.of("ref-2", "ref-1"), points.getJournalRecoveryPointList().stream().map(p -> p.getUuid()).toList());
        // One extent before the saves plus one per save: 1 + 2 = 3.
        assertEquals(3, journal.getJournalExtents(new GetJournalExtentsRequest().setMorId(replica)).getJournalExtentList().size());
        // a reference point for an extent the journal does not have is refused
        assertFalse(journal.saveReferencePointToJournalExtent(new SaveReferencePointRequest().setVmMorId(replica)
                .setJournalExtent(new JournalExtent().setId("nope").setRefId("ref-x"))).isSuccessful());

        // stopping the capture ends the session; stopping again is refused unless forced
        assertTrue(((StopDataCaptureResponse) daemon.sendRequest(new StopDataCaptureRequest(session, false, null))).isSuccessful());
        // A second non-forced stop of the ended session fails with UNKNOWN_SESSION_ID, while a
        // forced stop succeeds though the session is gone.
        StopDataCaptureResponse again = daemon.sendRequest(new StopDataCaptureRequest(session, false, null));
        assertEquals(Constants.ERROR.UNKNOWN_SESSION_ID, again.getError());
        assertTrue(((StopDataCaptureResponse) daemon.sendRequest(new StopDataCaptureRequest(session, true, null))).isSuccessful());
    }
}
