package com.company.product.services.bandwidth.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * Job 19 without a licence: the rule list answers, but creating or enabling a rule needs the licence's bandwidth
 * throttling property and is refused in limited mode.
 */
class BandwidthThrottlingFacadeTest {

    @Test
    void listsRulesAndRefusesNewRulesWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        JsonObject list = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "getBandwidthThrottlingRules",
                "{\"start\":0,\"limit\":50}")).getAsJsonObject();
        assertEquals("rpc", list.get("type").getAsString());
        JsonObject save = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "save",
                "{\"type\":\"GLOBAL\",\"name\":\"bw-" + System.nanoTime() + "\",\"limitNumber\":10,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\"}"))
                .getAsJsonObject();
        assertEquals("exception", save.get("type").getAsString());
        assertEquals("AccessDeniedException", save.get("where").getAsString());
        JsonObject enable = JsonParser.parseString(p.rpc("BandwidthThrottlingManagement", "enable", "[1]")).getAsJsonObject();
        assertEquals("AccessDeniedException", enable.get("where").getAsString());
    }
}
