package com.company.product.services.inventory.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The console's inventory node call (the alert template editor's tree): vids of items that do not
 * exist are left out, an empty vid list is refused, and an item kind the inventory tree has no node for is refused.
 */
class InventoryNodeServiceTest {

    @Test
    void buildsNodesOfExistingItemsOnly() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String nodes = "AlertTemplateManagement";
        assertTrue(p.rpc(nodes, "getAlertTemplateNodes", "true", "[\"JOB-987654\",\"BACKUP_REPOSITORY-987654\",\"GROUP-987654\"]")
                .contains("\"result\":{\"items\":[],\"total\":0}"));
        assertTrue(p.rpc(nodes, "getAlertTemplateNodes", "false", "[]").contains("\"message\":\"Error array length\""));
        assertTrue(p.rpc(nodes, "getAlertTemplateNodes", "false", "[\"USER-2\"]")
                .contains("no instantiator: class com.company.product.services.authentication.user.model.User"));
    }
}
