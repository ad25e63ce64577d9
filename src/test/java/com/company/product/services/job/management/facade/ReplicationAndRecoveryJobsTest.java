package com.company.product.services.job.management.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Replication and recovery jobs from the program's start, through the job facade: without a licence (the program ships
 * none) the administrator can create backup copy, tape-to-repository, replication, failover, failback, real-time
 * replication, site recovery and full recovery jobs, but each is saved unlicensed and the program refuses to run or
 * enable it; the inventory a replica or recovery needs cannot be added either.
 */
class ReplicationAndRecoveryJobsTest {

    private static final String[] TYPES = {"BACKUP_COPY", "RECOVERY_BACKUPS_FROM_TAPE", "REPLICATION", "REPLICA_FAILOVER",
            "REPLICA_FAILBACK", "REAL_TIME_REPLICATION", "REAL_TIME_REPLICA_FAILOVER", "SITE_RECOVERY", "RECOVERY_VMS"};

    @Test
    void unlicensedJobsAreSavedButNeverRun() throws Exception {
        RunningProgram p = RunningProgram.shared();
        for (String type : TYPES) {
            String name = "e07-" + type + "-" + UUID.randomUUID().toString().substring(0, 8);
            String saved = p.rpc("JobManagement", "save", "{\"name\":\"" + name + "\",\"type\":\"" + type
                    + "\",\"hvType\":\"VMWARE\",\"sources\":[]}");
            Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(saved);
            assertTrue(id.find(), type + ": " + saved);
            String job = p.rpc("JobManagement", "get", id.group(1));
            assertTrue(job.contains("\"name\":\"" + name + "\"") && job.contains("\"type\":\"" + type + "\"")
                    && job.contains("\"licensed\":false"), job);
            String run = p.rpc("JobManagement", "run", "[" + id.group(1) + "]");
            assertTrue(run.contains("\"type\":\"exception\"") && run.contains("AccessDeniedException"), run);
            String enable = p.rpc("JobManagement", "enable", "[" + id.group(1) + "]");
            assertTrue(enable.contains("\"type\":\"exception\"") && enable.contains("cannot enable"), enable);
        }
        // a job without a name is refused
        String nameless = p.rpc("JobManagement", "save", "{\"type\":\"REPLICATION\",\"hvType\":\"VMWARE\"}");
        assertTrue(nameless.contains("\"type\":\"exception\""), nameless);
        // the source and target of a replica or recovery: adding a vCenter needs a licence
        String vc = p.rpc("VmwareDiscovery", "create", "{\"name\":\"e07-vc\",\"type\":\"VC\",\"host\":\"vc-e07.lab.local\","
                + "\"username\":\"administrator@vsphere.local\",\"password\":\"x\"}");
        assertTrue(vc.contains("\"type\":\"exception\"") && vc.contains("Access is denied"), vc);
    }
}
