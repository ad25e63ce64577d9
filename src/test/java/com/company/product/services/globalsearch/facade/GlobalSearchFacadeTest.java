package com.company.product.services.globalsearch.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Global search from the console: a job saved there is found by a part of its name in the jobs and groups, and a text
 * no name holds finds nothing in any category.
 */
class GlobalSearchFacadeTest {

    @Test
    void findsASavedJobByPartOfItsName() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "gsf-" + System.nanoTime() + "-nightly";
        String id = p.rpc("JobManagement", "save", "{\"name\":\"" + name + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\"}")
                .replaceAll(".*\"result\":(\\d+).*", "$1");
        try {
            // no category or job type chosen: all of them are searched
            JsonObject found = search(p, "{\"searchText\":\"" + name.substring(4, name.length() - 3).toUpperCase() + "\"}");
            assertEquals(1, found.get("total").getAsLong(), found.toString());
            assertEquals(name, found.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("JOB_GROUP", found.getAsJsonArray("list").get(0).getAsJsonObject().get("category").getAsString());

            JsonObject none = search(p, "{\"searchText\":\"" + name + "-none\"}");
            assertEquals(0, none.get("total").getAsLong(), none.toString());
            assertEquals(0, none.getAsJsonArray("list").size());
        } finally {
            p.rpc("JobManagement", "remove", "false", "[" + id + "]");
        }
    }

    private static JsonObject search(RunningProgram p, String request) throws Exception {
        String answer = p.rpc("GlobalSearchManagement", "search", request);
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
    }
}
