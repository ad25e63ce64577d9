package com.company.product.services.job.management.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * A backup job with a daily schedule is created, listed, read,
 * edited, disabled and removed through the job facade; an unlicensed job can be neither enabled nor run; a source
 * that names no inventory item and a group that does not exist are refused; the list is searched, sorted and paged;
 * only two jobs of one type merge; a job's policy is saved and returned.
 */
class JobFacadeTest {

    private static JsonObject call(RunningProgram p, String method, String... args) throws Exception {
        return JsonParser.parseString(p.rpc("JobManagement", method, args)).getAsJsonObject();
    }

    @Test
    void createsEditsDisablesAndRemovesAJob() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "jft-" + System.nanoTime();
        JsonObject saved = call(p, "save", "{\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[],"
                + "\"schedules\":[{\"name\":\"daily\",\"type\":\"DAILY\",\"startTime\":\"02:30:00 AM\",\"timezone\":\"UTC\","
                + "\"dayOfWeek\":127,\"enabled\":true}]}");
        long id = saved.get("result").getAsLong();

        JsonObject job = call(p, "get", String.valueOf(id)).getAsJsonObject("result");
        assertEquals(name, job.get("name").getAsString());
        assertEquals("BACKUP", job.get("type").getAsString());
        assertFalse(job.get("licensed").getAsBoolean(), "no licence: a new job is not licensed");
        JsonObject schedule = job.getAsJsonArray("schedules").get(0).getAsJsonObject();
        assertEquals("DAILY", schedule.get("type").getAsString());
        assertEquals("02:30:00 AM", schedule.get("startTime").getAsString());
        assertTrue(call(p, "getJobs", "\"" + name + "\"", "null", "null", "true", "0", "50").toString().contains(name));

        // edit: new name, schedules dropped
        call(p, "save", "{\"id\":" + id + ",\"name\":\"" + name + "-e\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[],\"schedules\":[]}");
        job = call(p, "get", String.valueOf(id)).getAsJsonObject("result");
        assertEquals(name + "-e", job.get("name").getAsString());
        assertEquals(0, job.getAsJsonArray("schedules").size());

        // without a licence the job may be disabled, but not enabled again nor run
        call(p, "disable", "[" + id + "]");
        assertFalse(call(p, "get", String.valueOf(id)).getAsJsonObject("result").get("enabled").getAsBoolean());
        JsonObject enable = call(p, "enable", "[" + id + "]");
        assertEquals("exception", enable.get("type").getAsString());
        assertEquals("Job cannot enable", enable.get("message").getAsString());
        JsonObject run = call(p, "run", "[" + id + "]");
        assertEquals("exception", run.get("type").getAsString());
        assertEquals("Access is denied", run.get("message").getAsString());

        call(p, "remove", "false", "[" + id + "]");
        assertEquals("No item", call(p, "get", String.valueOf(id)).get("message").getAsString());
    }

    @Test
    void savesAndReturnsTheJobsPolicy() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "jft-pol-" + System.nanoTime();
        String rule = "{\"type\":\"VMWARE_VM_NAME\",\"condition\":\"START_WITH\",\"criteria\":\"web-\"}";
        long id = call(p, "save", "{\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[],"
                + "\"policyRuleGroup\":{\"condition\":\"ANY\",\"hvType\":\"VMWARE\",\"rules\":[" + rule + "]}}").get("result").getAsLong();
        JsonObject policy = call(p, "get", String.valueOf(id)).getAsJsonObject("result").getAsJsonObject("policyRuleGroup");
        assertEquals("ANY", policy.get("condition").getAsString());
        JsonObject saved = policy.getAsJsonArray("rules").get(0).getAsJsonObject();
        assertEquals("VMWARE_VM_NAME", saved.get("type").getAsString());
        assertEquals("START_WITH", saved.get("condition").getAsString());
        assertEquals("web-", saved.get("criteria").getAsString());
        // an edit without a policy drops it
        call(p, "save", "{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[]}");
        assertFalse(call(p, "get", String.valueOf(id)).getAsJsonObject("result").has("policyRuleGroup"));
        call(p, "remove", "false", "[" + id + "]");
    }

    @Test
    void refusesSourcesThatNameNoInventoryItem() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "jft-bad-" + System.nanoTime();
        for (String source : new String[] {"vm-src-1", "VM-987654", "no-vid"}) {
            JsonObject saved = call(p, "save", "{\"name\":\"" + name + "\",\"type\":\"BACKUP_COPY\",\"hvType\":\"VMWARE\",\"sources\":[\"" + source + "\"]}");
            assertEquals("exception", saved.get("type").getAsString(), source);
            assertTrue(saved.get("message").getAsString().contains("Error valid vid"), saved.toString());
        }
        JsonObject noName = call(p, "save", "{\"type\":\"BACKUP\",\"hvType\":\"VMWARE\"}");
        assertEquals("exception", noName.get("type").getAsString());
        JsonObject noGroup = call(p, "save", "{\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"groupId\":987654}");
        assertTrue(noGroup.get("message").getAsString().contains("No item"), noGroup.toString());
        assertFalse(call(p, "getJobs", "\"" + name + "\"", "null", "null", "true", "0", "50").toString().contains(name));
    }

    @Test
    void listsJobsBySearchTextSortedAndPaged() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String prefix = "jfs-" + System.nanoTime() + "-";
        for (String n : new String[] {"b", "a", "c"}) {
            call(p, "save", "{\"name\":\"" + prefix + n + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\",\"sources\":[]}");
        }
        JsonObject page = call(p, "getJobs", "\"" + prefix + "\"", "null", "\"name\"", "false", "1", "1").getAsJsonObject("result");
        assertEquals(3, page.get("total").getAsInt());
        assertEquals(1, page.getAsJsonArray("items").size());
        assertEquals(prefix + "b", page.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject asc = call(p, "getJobs", "\"" + prefix + "\"", "null", "\"name\"", "true", "0", "50").getAsJsonObject("result");
        assertEquals(prefix + "a", asc.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, call(p, "getJobs", "\"" + prefix + "\"", "987654", "null", "true", "0", "50")
                .getAsJsonObject("result").get("total").getAsInt(), "no job is in a group that does not exist");
    }

    @Test
    void mergesTwoJobsOfOneTypeOnly() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String prefix = "jfm-" + System.nanoTime() + "-";
        long[] ids = new long[3];
        String[] types = {"BACKUP", "BACKUP", "BACKUP_COPY"};
        for (int i = 0; i < 3; i++) {
            ids[i] = call(p, "save", "{\"name\":\"" + prefix + i + "\",\"type\":\"" + types[i] + "\",\"hvType\":\"VMWARE\",\"sources\":[]}")
                    .get("result").getAsLong();
        }
        for (long other : new long[] {ids[2], ids[0]}) {
            JsonObject refused = call(p, "merge", String.valueOf(ids[0]), String.valueOf(other), "true");
            assertEquals("only two jobs of one type can be merged", refused.get("message").getAsString());
        }
        // applied to the target: the target stays, the source job is gone
        assertTrue(call(p, "merge", String.valueOf(ids[0]), String.valueOf(ids[1]), "true").get("result").getAsBoolean());
        assertEquals("No item", call(p, "get", String.valueOf(ids[0])).get("message").getAsString());
        assertEquals(prefix + 1, call(p, "get", String.valueOf(ids[1])).getAsJsonObject("result").get("name").getAsString());
        call(p, "remove", "false", "[" + ids[1] + "," + ids[2] + "]");
    }
}
