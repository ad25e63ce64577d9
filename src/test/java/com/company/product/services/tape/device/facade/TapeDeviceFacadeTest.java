/*
 * Drives the tape device and tape backup RPC actions of a shared running program and checks their
 * answers without a licence or transporter. Every request goes through call, which parses the JSON
 * reply, or through error, which also asserts that the reply is an exception and returns its
 * message. Names carry System.nanoTime so that runs against the same shared program never see each
 * other's devices or jobs. The first test probes device and cartridge operations with an id
 * nothing should have. The second checks the backup listings, then saves, inspects, tries to run
 * and removes a recovery job.
 */
package com.company.product.services.tape.device.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tape operations as the program runs them without a licence and without a transporter (none can be added
 * unlicensed): tape devices sit on a transporter, so listing a transporter's hardware and adding a library or a drive
 * are refused, operations on devices and cartridges that do not exist are refused, the tape backup lists answer, and
 * a recovery-from-tape job can be saved but not run.
 */
class TapeDeviceFacadeTest {

    /**
     * Id expected to belong to no transporter, device, cartridge, backup object or savepoint, so
     * every lookup with it should fail with a not-found message.
     */
    private static final long MISSING = 987654321L;

    /**
     * Arguments reach rpc already JSON-encoded, with numbers bare and strings quoted, and
     * getAsJsonObject throws if the reply is not a JSON object.
     */
    private static JsonObject call(RunningProgram p, String action, String method, String... args) throws Exception {
        return JsonParser.parseString(p.rpc(action, method, args)).getAsJsonObject();
    }

    private static String error(RunningProgram p, String action, String method, String... args) throws Exception {
        JsonObject r = call(p, action, method, args);
        // The whole reply serves as the failure message, so a non-exception answer shows what
        // actually came back.
        assertEquals("exception", r.get("type").getAsString(), r.toString());
        return r.get("message").getAsString();
    }

    @Test
    void devicesNeedATransporter() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "tft-" + System.nanoTime();
        assertEquals("transporter " + MISSING + " not found", error(p, "TapeDeviceManagement", "listPhysicalDevices",
                String.valueOf(MISSING)));
        // A library request carries no transporterId, so the refusal names the missing transporter
        // as null.
        assertEquals("Device transporter not found: null", error(p, "TapeDeviceManagement", "create",
                "{\"type\":\"TAPE_LIBRARY\",\"name\":\"" + name + "\",\"path\":\"library_1\",\"uuid\":\"" + name + "\"}"));
        assertEquals("Device transporter not found: " + MISSING, error(p, "TapeDeviceManagement", "create",
                "{\"type\":\"TAPE_DRIVE\",\"name\":\"" + name + "\",\"path\":\"stdrive_1\",\"transporterId\":" + MISSING + "}"));
        // The refused creates must leave nothing behind: the device list fetched with a JSON null
        // argument holds nothing with this run's name.
        assertFalse(p.rpc("TapeDeviceManagement", "getDevices", "null").contains(name));
        // Refreshing all devices still succeeds with a null result even though no transporter
        // exists.
        assertTrue(p.rpc("TapeDeviceManagement", "refreshAll", "true").contains("\"result\":null"));

        // Types are sent as quoted JSON strings, and the method name becomes the failure message,
        // which shows which of the ten type and method pairs broke.
        for (String type : new String[] {"\"TAPE_LIBRARY\"", "\"TAPE_DRIVE\""}) {
            for (String method : new String[] {"getDeviceInfo", "attach", "detach", "canRemove", "remove"}) {
                assertEquals("No item", error(p, "TapeDeviceManagement", method, type, String.valueOf(MISSING)), method);
            }
            // refresh takes an extra boolean but must fail the same way for the unknown id.
            assertEquals("No item", error(p, "TapeDeviceManagement", "refresh", type, String.valueOf(MISSING), "false"));
        }
        // Cartridge operations report the unknown id in their own message rather than No item.
        assertEquals("Cartridge not found: " + MISSING, error(p, "TapeDeviceManagement", "scanCartridge", String.valueOf(MISSING)));
        assertEquals("Cartridge not found: " + MISSING, error(p, "TapeDeviceManagement", "eraseCartridge",
                String.valueOf(MISSING), "\"QUICK\""));
    }

    @Test
    void tapeBackupsAndRecoveryFromTape() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "tft-" + System.nanoTime();
        // A LIKE filter on this run's unique name matches nothing, so the page must be empty with
        // a total of 0.
        assertTrue(p.rpc("TapeBackupManagement", "getBackupObjects", "{\"filter\":{\"criteria\":[{\"name\":\"NAME\","
                + "\"type\":\"LIKE\",\"value\":\"" + name + "\"}],\"sort\":\"NAME\"}}").contains("\"result\":{\"items\":[],\"total\":0}"));
        assertEquals("No item", error(p, "TapeBackupManagement", "getSavepoints", "{\"targetVid\":\"BACKUP_OBJECT-" + MISSING + "\"}"));
        assertEquals("No item", error(p, "TapeBackupManagement", "getParentSavepoints", String.valueOf(MISSING)));
        assertEquals("No item", error(p, "TapeBackupManagement", "getBackupObject", String.valueOf(MISSING)));

        // Saving the unlicensed recovery job is allowed, and the result field is the new job's id.
        long id = call(p, "JobManagement", "save", "{\"name\":\"" + name + "\",\"type\":\"RECOVERY_VMS_FROM_TAPE\","
                + "\"hvType\":\"VMWARE\",\"sources\":[],\"schedules\":[]}").get("result").getAsLong();
        JsonObject job = call(p, "JobManagement", "get", String.valueOf(id)).getAsJsonObject("result");
        assertEquals("RECOVERY_VMS_FROM_TAPE", job.get("type").getAsString());
        // The job is stored but flagged unlicensed, so running it, with ids passed as a JSON
        // array, is denied.
        assertFalse(job.get("licensed").getAsBoolean());
        assertEquals("Access is denied", error(p, "JobManagement", "run", "[" + id + "]"));
        // Removes the job so later runs do not find it.
        call(p, "JobManagement", "remove", "false", "[" + id + "]");
    }
}
