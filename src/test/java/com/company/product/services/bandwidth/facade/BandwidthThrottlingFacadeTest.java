/*
 * Runs two checks against bandwidth throttling. The first goes through the shared running
 * program's RPC facade and expects listing to answer, while save and enable fail with an
 * access-denied exception. The second calls the rule and allocation services directly in the
 * program, where saving a one-gigabit global rule is expected to succeed. It then allocates a
 * single request and checks that the request receives the whole limit. Cleanup runs in a finally
 * block, so the request and the rule are released even when the assertion fails.
 */
package com.company.product.services.bandwidth.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.bandwidth.core.BandwidthAllocationService;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.call.AllocateRequest;
import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.JobObjectRequestPriority;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.JobObjectRequestWeight;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Bandwidth throttling without a licence: the rule list answers, but creating or enabling a rule needs the licence's
 * bandwidth throttling property and is refused in limited mode.
 */
class BandwidthThrottlingFacadeTest {

    @Test
    void listsRulesAndRefusesNewRulesWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        JsonObject list = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "getBandwidthThrottlingRules",
                "{\"start\":0,\"limit\":50}")).getAsJsonObject();
        // A type of "rpc" marks a normal answer, while a refused call answers with "exception".
        assertEquals("rpc", list.get("type").getAsString());
        JsonObject save = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "save",
                "{\"type\":\"GLOBAL\",\"name\":\"bw-" + System.nanoTime() + "\",\"limitNumber\":10,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\"}"))
                .getAsJsonObject();
        assertEquals("exception", save.get("type").getAsString());
        // The "where" field carries the simple name of the exception the facade raised.
        assertEquals("AccessDeniedException", save.get("where").getAsString());
        // Id 1 need not name an existing rule, because the test expects the access check to answer
        // first.
        JsonObject enable = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "enable", "[1]")).getAsJsonObject();
        assertEquals("AccessDeniedException", enable.get("where").getAsString());
    }

    @Test
    void grantsAGigabitRuleItsWholeLimit() throws Exception {
        BandwidthThrottlingService rules = ProgramInside.bean(BandwidthThrottlingService.class);
        BandwidthAllocationService allocation = ProgramInside.bean(BandwidthAllocationService.class);
        Long id = ProgramInside.system(() -> rules.save(new SaveBandwidthThrottlingRuleRequest().setType(BandwidthThrottlingRule.TYPE.GLOBAL)
                .setName("bw-gbit-" + System.nanoTime()).setLimitNumber(1).setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT.GBITPS)
                .setState(BandwidthThrottlingRule.STATE.ACTIVE)));
        String uuid = UUID.randomUUID().toString();
        try {
            // One GBITPS is counted as 1,000,000,000 bits per second, in decimal units. As the
            // only request, with weight 1, this request is expected to get the whole limit.
            assertEquals(1_000_000_000L, ProgramInside.system(() -> allocation.allocate(new AllocateRequest().setTargetVid("JOB-19").setRequestUuid(uuid)
                    .setPriority(JobObjectRequestPriority.of(new DateTime(), 0)).setWeight(JobObjectRequestWeight.of(1)))).getBandwidthAllocated());
        } finally {
            // The allocation is released under its request uuid before the rule is removed, so no
            // active global rule or held allocation is left for later tests.
            ProgramInside.system(() -> {
                allocation.deallocate(uuid);
                rules.remove(id);
                return null;
            });
        }
    }
}
