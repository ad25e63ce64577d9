/*
 * Checks plugin emulators built by the debug plugin factory that CommonConstants names, with each
 * test making a fresh factory by reflection. The removal test sends one snapshot-removal request
 * to the Hyper-V and the Nutanix plugin three times, raising its failure count each time, and
 * records the IDs of the events the request's listener posts. The table-level test takes a
 * file-level session on a backup from the universal plugin's repository service, opens an MS SQL
 * data file from it, and pages through its tables and rows.
 */
package com.company.product.emulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.flr.FlrEmulatedSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The Hyper-V and Nutanix plugin emulators remove volatile objects (snapshots) with injected failures, and
 * the item-recovery emulator opens an MS SQL database of a backup as a fake table-level session. All are made by the
 * debug plugin factory, as PluginService makes them outside production mode.
 */
class PluginEmulatorsTest {

    /**
     * Both loggers are the same SLF4J logger for this class; each plugin gets it through
     * setLogService before it is used.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(PluginEmulatorsTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };

    /**
     * Each call builds a new factory through its no-argument constructor by reflection, so plugins
     * made by separate calls share no factory state.
     */
    private static PluginFactory factory() throws Exception {
        return (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
    }

    @Test
    void volatileRemovalFailsFirstThenWarnsThenSucceeds() throws Exception {
        // Both plugin types go through the same three steps, and type.name() labels each assertion
        // so that a failure shows which emulator broke.
        for (PluginConstants.PLUGIN_TYPE type : List.of(PluginConstants.PLUGIN_TYPE.HYPERV, PluginConstants.PLUGIN_TYPE.NUTANIX)) {
            SupportsVolatileObjectProcessing plugin = (SupportsVolatileObjectProcessing) factory().createPlugin(type).setLogService(LOGS);
            // Holds event IDs in the order post() runs on a holder; the listener's post(holder)
            // only calls the holder's post().
            List<NotificationService.ID> posted = new ArrayList<>();
            PluginEventListener events = new PluginEventListener() {
                public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                    return new PluginEventHolder() {
                        public NotificationService.ID getId() { return id; }
                        public NotificationService.SEVERITY getSeverity() { return null; }
                        public Object getInstance() { return null; }
                        public void post() { posted.add(id); }
                    };
                }
                // The variant with an exception drops the exception and builds the same holder, so
                // events with a cause are recorded by ID alone.
                public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
                public void post(PluginEventHolder holder) { holder.post(); }
            };
            // One request serves all three calls; only its failure count changes, through
            // setFailureCount, which returns the request for chaining.
            RemoveVolatileObjectRequest request = new RemoveVolatileObjectRequest().setObjectIdentifier("snap-1")
                    .setPluginEventListener(events);
            // With failure count 0 the removal throws GenericException and posts nothing, as the
            // next line checks.
            assertThrows(GenericException.class, () -> plugin.remove(request.setFailureCount(0)), type.name());
            assertTrue(posted.isEmpty());
            // With count 1 the removal completes but posts two events, error34 and then error20,
            // in that order.
            plugin.remove(request.setFailureCount(1));
            assertEquals(List.of(NotificationService.ID.error34, NotificationService.ID.error20), posted, type.name());
            // With count 2 nothing more is posted: the list keeps only the two entries from the
            // previous call.
            plugin.remove(request.setFailureCount(2));
            assertEquals(2, posted.size(), type.name());
        }
        // a plugin type without an emulator is refused
        assertThrows(RuntimeException.class, () -> factory().createPlugin(PluginConstants.PLUGIN_TYPE.ORACLERMAN));
    }

    @Test
    void msSqlDatabaseOfABackupOpensAsTables() throws Exception {
        // The FLR session comes from the universal plugin's repository service; the cast gives
        // access to createOlrSession.
        UniversalPlugin universal = (UniversalPlugin) factory().createPlugin(PluginConstants.PLUGIN_TYPE.UNIVERSAL).setLogService(LOGS);
        FlrEmulatedSession flr = (FlrEmulatedSession) universal.getRepositoryService()
                .createFlrSession(new CreateRestoreFromBackupSessionRequest(null, "bo-1", "sp-1"));
        // A plain text file is refused with GenericException, while the .MDF file below opens as a
        // database.
        assertThrows(GenericException.class, () -> flr.createOlrSession(new FlrOpenApplicationSessionRequest("/data/notes.txt")));
        OlrSession sql = flr.createOlrSession(new FlrOpenApplicationSessionRequest("/data/Sales.MDF"));

        // Opening the database lists four tables, Table 1 to Table 4, in that order; the root
        // listing reports the same count as its total.
        assertEquals(List.of("Table 1", "Table 2", "Table 3", "Table 4"),
                Arrays.stream(sql.open(new OlrOpenRequest()).getItems()).map(i -> ((Table) i).getName()).toList());
        assertEquals(4, sql.list(new ListRequest("/", null, null, null, ListRequest.FILTER.ALL)).getTotal());
        // the rows of a table: pages of the requested size, the same total on every page; no sub-containers
        String table = "/db/" + Table.class.cast(sql.open(new OlrOpenRequest()).getItems()[0]).getUuid();
        // Asks for offsets 0 and 10 with ten rows each. Both pages report the same total, and the
        // first page holds min(10, total) rows, e.g. 10 rows for a total of 25 or 7 rows for a
        // total of 7.
        OlrListResult first = sql.list(new ListRequest(table, 0, 10, null, ListRequest.FILTER.ALL));
        OlrListResult second = sql.list(new ListRequest(table, 10, 10, null, ListRequest.FILTER.ALL));
        assertEquals(first.getTotal(), second.getTotal());
        assertEquals(Math.min(10, first.getTotal()), first.getItems().length);
        // CONTAINERS_ONLY on a table gives a total of 0, because its rows are not containers.
        assertEquals(0, sql.list(new ListRequest(table, 0, 10, null, ListRequest.FILTER.CONTAINERS_ONLY)).getTotal());
    }
}
