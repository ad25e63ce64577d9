/*
 * Drives transporter pool management through the running program's RPC router and checks each JSON
 * reply by substring or regex. The first test creates a pool, reads the new id from the reply, and
 * then uses that id for listing, editing, renaming and removal, in that order. The second test
 * checks the error replies for a duplicate or empty name and for an id that names no pool. Both
 * tests share one running program, so each pool name ends in System.nanoTime() to keep runs apart.
 */
package com.company.product.services.transporterPool.facade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Transporter pools created, listed, opened for editing, renamed and removed through the RPC router; and the
 * refusals of the pool service (an empty or taken name, a pool that does not exist).
 */
class TransporterPoolFacadeTest {

    private static final String POOLS = "TransporterPoolManagement";

    @Test
    void createsEditsAndRemovesAPool() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // The name has to be unique because later checks search the whole pool list for it.
        String name = "pool-" + System.nanoTime();
        String created = p.rpc(POOLS, "createOrUpdate", edit(null, name, "first"));
        // The new pool's id is the numeric result of createOrUpdate. For example, a reply of
        // {"result":42} gives id "42". Every later call passes that id as a bare JSON number.
        Matcher m = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(m.find(), created);
        String id = m.group(1);

        // The reply must contain this exact object text, so the key order id, name, description is
        // part of what the test checks.
        assertTrue(p.rpc(POOLS, "getTransporterPools").contains("{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":\"first\"}"));
        assertTrue(p.rpc(POOLS, "listTransporterPool", "{\"start\":0,\"limit\":100}").contains("\"name\":\"" + name + "\""));
        assertTrue(p.rpc(POOLS, "getTransporterPoolForEditing", id)
                .contains("\"transporterPool\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":\"first\"},\"transporters\":[]"));
        // Saving a pool under its own id and current name reports no conflicts, so a pool's own
        // name does not count as taken.
        assertTrue(p.rpc(POOLS, "canSave", edit(id, name, null)).contains("\"result\":[]"));

        // Sending the same id with a new name and description updates the pool instead of creating
        // a second one.
        p.rpc(POOLS, "createOrUpdate", edit(id, name + "-b", "second"));
        assertTrue(p.rpc(POOLS, "getTransporterPools").contains("{\"id\":" + id + ",\"name\":\"" + name + "-b\",\"description\":\"second\"}"));

        assertTrue(p.rpc(POOLS, "canRemove", id).contains("\"blockingItems\":[],\"canProceed\":true"));
        p.rpc(POOLS, "remove", id);
        // The renamed pool is called name + "-b", which contains name, so this one check also
        // covers the renamed pool.
        assertFalse(p.rpc(POOLS, "getTransporterPools").contains(name));
    }

    @Test
    void refusesEmptyOrTakenNamesAndMissingPools() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "taken-" + System.nanoTime();
        p.rpc(POOLS, "createOrUpdate", edit(null, name, null));
        // The test expects a name padded with spaces to clash with the existing pool.
        assertTrue(p.rpc(POOLS, "createOrUpdate", edit(null, " " + name + " ", null)).contains("Transporter pool exists: "));
        assertTrue(p.rpc(POOLS, "createOrUpdate", edit(null, "", null)).contains("\"type\":\"exception\""));

        // The id 987654 is assumed to name no pool.
        assertTrue(p.rpc(POOLS, "getTransporterPoolForEditing", "987654").contains("Transporter pool not found: 987654"));
        assertTrue(p.rpc(POOLS, "remove", "987654").contains("\"message\":\"No item\""));
        assertTrue(p.rpc(POOLS, "createOrUpdate", edit("987654", name + "-x", null)).contains("Transporter pool not found"));
    }

    /**
     * The id is spliced in unquoted, so null becomes JSON null for a new pool and a digit string
     * becomes a number. A null description becomes JSON null; any other description is quoted.
     */
    private static String edit(String id, String name, String description) {
        return "{\"transporterPool\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":"
                + (description == null ? "null" : "\"" + description + "\"") + "},\"transporters\":[]}";
    }
}
