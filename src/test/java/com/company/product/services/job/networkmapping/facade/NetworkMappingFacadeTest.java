package com.company.product.services.job.networkmapping.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * A network mapping rule is saved, read and listed, a second rule for the same source network is refused,
 * a malformed vid is refused, and the rule no job uses can be removed.
 */
class NetworkMappingFacadeTest {

    private static JsonObject call(RunningProgram p, String method, String... args) throws Exception {
        return JsonParser.parseString(p.rpc("NetworkMappingManagement", method, args)).getAsJsonObject();
    }

    @Test
    void savesListsRefusesDuplicateAndRemoves() throws Exception {
        RunningProgram p = RunningProgram.shared();
        long n = System.nanoTime() % 1_000_000_000L;
        String source = "VMWARE_NETWORK-" + n;
        long id = call(p, "save", "{\"hvType\":\"VMWARE\",\"sourceVid\":\"" + source + "\",\"targetVid\":\"VMWARE_NETWORK-"
                + (n + 1) + "\",\"targetType\":\"NETWORK\"}").get("result").getAsLong();

        JsonObject rule = call(p, "get", String.valueOf(id)).getAsJsonObject("result");
        assertEquals(source, rule.get("sourceVid").getAsString());
        // without a test network the test network is the target
        assertEquals("VMWARE_NETWORK-" + (n + 1), rule.get("testVid").getAsString());
        assertEquals("NETWORK", rule.get("testType").getAsString());
        assertTrue(call(p, "list", "{\"start\":0,\"limit\":1000}").toString().contains(source));

        JsonObject duplicate = call(p, "save", "{\"hvType\":\"VMWARE\",\"sourceVid\":\"" + source + "\",\"targetType\":\"NOT_CONNECT\"}");
        assertEquals("Network mapping source already mapped", duplicate.get("message").getAsString());
        JsonObject badVid = call(p, "save", "{\"hvType\":\"VMWARE\",\"sourceVid\":\"net:1\",\"targetType\":\"NOT_CONNECT\"}");
        assertEquals("Error valid vid", badVid.get("message").getAsString());

        // the owner may change the rule itself: a not-connected target keeps no target network
        call(p, "save", "{\"id\":" + id + ",\"hvType\":\"VMWARE\",\"sourceVid\":\"" + source + "\",\"targetVid\":\"VMWARE_NETWORK-"
                + (n + 1) + "\",\"targetType\":\"NOT_CONNECT\"}");
        assertFalse(call(p, "get", String.valueOf(id)).getAsJsonObject("result").has("targetVid"));

        assertTrue(call(p, "canRemove", String.valueOf(id)).getAsJsonObject("result").get("canProceed").getAsBoolean());
        call(p, "remove", String.valueOf(id));
        assertEquals("No item", call(p, "get", String.valueOf(id)).get("message").getAsString());
    }

    @Test
    void aPageBeyondTheLastRuleIsEmpty() throws Exception {
        JsonObject page = call(RunningProgram.shared(), "listSortedBySourceName", "{\"filter\":{\"start\":100000,\"count\":10}}", "null");
        assertTrue(page.has("result"), page.toString());
        assertEquals(0, page.getAsJsonObject("result").getAsJsonArray("items").size());
    }
}
