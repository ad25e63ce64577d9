/*
 * Tests expert automation workflows through the RPC router. Each test saves a workflow, finds its
 * numeric id by matching the name in the getState reply, and passes that id to test, get and
 * remove. The script tests confirm that a test run took place by polling for a marker file the
 * script writes. A third test checks that testing a workflow with no actions, and saving one with
 * an unknown action type, both return an exception reply. All names end in System.nanoTime()
 * because the tests share one running program.
 */
package com.company.product.services.util.expert.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * An expert automation workflow with a script action is saved, listed, read back and test-run through the
 * RPC router (the script runs with its arguments); a workflow without actions cannot be tested, an unknown action
 * type is refused, and a removed workflow is gone.
 */
class ExpertAutomationTest {

    private static final String A = "ExpertAutomationManagement";

    @Test
    void savesAndTestRunsAScriptWorkflow() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path marker = p.dir().resolve("automation-marker.txt");
        // The script writes all of its arguments into the marker file, so the file's text shows
        // what the test run passed in. The marker path is single-quoted inside the script.
        Path script = Files.writeString(p.dir().resolve("automation.sh"), "#!/bin/bash\necho \"$@\" > '" + marker + "'\n");
        String name = "wf-script-" + System.nanoTime();

        // The Java escapes produce \" in the JSON, which decodes to plain quotes. The action's
        // argument string therefore reads one "two words" $jobname.
        p.rpc(A, "save", "{\"name\":\"" + name + "\",\"enabled\":true,\"triggerCondition\":\"JOB_FAILED\",\"actions\":["
                + "{\"type\":\"RunShellScriptActionDto\",\"index\":0,\"scriptInterpreter\":\"BASH\",\"path\":\""
                + script + "\",\"arguments\":\"one \\\"two words\\\" $jobname\"}]}");
        // The id is the number that sits directly before this workflow's name in the state
        // listing.
        Matcher m = Pattern.compile("\"id\":(\\d+),\"name\":\"" + name + "\"").matcher(p.rpc(A, "getState"));
        assertTrue(m.find());
        String id = m.group(1);
        String wf = p.rpc(A, "get", id);
        assertTrue(wf.contains("\"triggerCondition\":\"JOB_FAILED\"") && wf.contains("\"scriptInterpreter\":\"BASH\""), wf);

        p.rpc(A, "test", id);
        // The test polls every 200 ms and fails once 30 seconds pass without the marker appearing.
        for (long end = System.currentTimeMillis() + 30_000; !Files.exists(marker); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "the script did not run");
        }
        // The shell's > redirect creates the file before echo writes to it, so the test waits a
        // little longer before reading.
        Thread.sleep(200);
        // no job behind a test run: the job parameter stays as written
        assertEquals("one two words $jobname", Files.readString(marker).trim());

        p.rpc(A, "remove", id);
        assertTrue(!p.rpc(A, "getState").contains(name));
    }

    @Test
    void runsAScriptGivenByAPathRelativeToTheProgramFolder() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path marker = p.dir().resolve("relative-marker.txt");
        // The script sits in data/scripts under the program folder while the action names
        // scripts/relative.sh. The marker appears only if the run resolves that path against the
        // data folder.
        Files.writeString(Files.createDirectories(p.dir().resolve("data/scripts")).resolve("relative.sh"), "touch '" + marker + "'\n");
        String name = "wf-relative-" + System.nanoTime();
        // With the workflow disabled and the trigger set to NONE, the script runs only through the
        // explicit test call. No shebang line is needed because the SH interpreter is given.
        p.rpc(A, "save", "{\"name\":\"" + name + "\",\"enabled\":false,\"triggerCondition\":\"NONE\",\"actions\":["
                + "{\"type\":\"RunShellScriptActionDto\",\"index\":0,\"scriptInterpreter\":\"SH\",\"path\":\"scripts/relative.sh\"}]}");
        Matcher m = Pattern.compile("\"id\":(\\d+),\"name\":\"" + name + "\"").matcher(p.rpc(A, "getState"));
        assertTrue(m.find());
        p.rpc(A, "test", m.group(1));
        for (long end = System.currentTimeMillis() + 30_000; !Files.exists(marker); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "the script did not run");
        }
        p.rpc(A, "remove", m.group(1));
    }

    @Test
    void refusesAnEmptyWorkflowTestAndAnUnknownActionType() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "wf-empty-" + System.nanoTime();
        p.rpc(A, "save", "{\"name\":\"" + name + "\",\"enabled\":false,\"triggerCondition\":\"NONE\",\"actions\":[]}");
        Matcher m = Pattern.compile("\"id\":(\\d+),\"name\":\"" + name + "\"").matcher(p.rpc(A, "getState"));
        assertTrue(m.find());
        // An empty action list is saved without complaint but refused when tested.
        assertTrue(p.rpc(A, "test", m.group(1)).contains("\"type\":\"exception\""));

        assertTrue(p.rpc(A, "save", "{\"name\":\"wf-bad-" + System.nanoTime() + "\",\"enabled\":true,"
                + "\"triggerCondition\":\"JOB_FAILED\",\"actions\":[{\"type\":\"NoSuchActionDto\",\"index\":0}]}")
                .contains("\"type\":\"exception\""));
        // The prefix check also fails if an earlier run left a workflow with this prefix behind.
        assertTrue(!p.rpc(A, "getState").contains("wf-bad-"));
        p.rpc(A, "remove", m.group(1));
    }
}
