/*
 * Runs a background loop that, every 2000 ms, checks the master database connection when that
 * database is not embedded. It saves the result in a static flag that any caller can read through
 * the static accessors. The flag starts as true and changes only after a check completes, so it
 * stays true when the database is embedded or when a check throws. No checks run while an import
 * is in RUNNING state. The loop ends when shutdown is requested, when the thread is interrupted,
 * or when a sleep is interrupted; onShutdown interrupts the thread for that purpose.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalDatabaseWatchdog extends StoppableThread {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private MaintenanceService maintenanceService;

    /**
     * Guards every read and write of the static flag, so all threads see the latest value saved by
     * the loop.
     */
    private static final Object LOCK = new Object();

    private static boolean isDatabaseConnectionValid = true;

    // Time between checks for validation of external database connection
    public static final int RATE_CHECK_CONNECTION = 2000;

    // Timeout for database check during connection alive check.
    public static final int CONNECTION_TIMEOUT = 60;


    @Override
    public void run() {

        this.setName("ExternalDatabaseWatchdog");

        // Force multitenancy id used on database query
        MultitenancyInfoService.setTenantIdentifier("0");

        // Both shutdown and interruption are checked, so either one ends the loop before the next
        // check.
        while (!isShutdown() && !Thread.currentThread().isInterrupted())
        {
            // Skip checks while an import is running
            if (isImporting()) {
                try {
                    // While an import is running the loop only sleeps, and the connection flag
                    // keeps its last value.
                    Thread.sleep(RATE_CHECK_CONNECTION);
                } catch (InterruptedException e) {
                    break;
                }
                // Continue waiting
                continue;
            }

            // Check database connection status only if external database is used!
            boolean isEmbedded = DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());
            // The embedded test is repeated on every pass, so the loop follows changes between
            // embedded and external databases.
            if (!isEmbedded) {
                try {
                    DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
                    // The timeout passed to the check is CONNECTION_TIMEOUT; RATE_CHECK_CONNECTION
                    // is used only as the sleep time in milliseconds.
                    boolean isValid = databaseManagementService.checkDatabaseConnection(dc, "config/updater.hibernate.cfg.xml", CONNECTION_TIMEOUT);
                    setDatabaseConnectionValid(isValid);
                } catch (Throwable t) {
                    // When the check throws, only the stack trace is printed and the flag keeps
                    // its previous value.
                    t.printStackTrace();
                }
            }

            // The shutdown check is repeated here so that a shutdown requested during a connection
            // check stops the loop at once instead of after another 2000 ms sleep.
            if(!isShutdown() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(RATE_CHECK_CONNECTION);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                break;
            }
        }
    }

    private boolean isImporting() {
        ImportState state = maintenanceService.getImportState();
        // A null import state counts as not importing.
        return state != null && state.getState() == ImportState.STATE.RUNNING;
    }

    protected void onShutdown(Thread t, Enum reason, I18nKey reasonDescription) {
        // Interrupts the thread, which stops any current sleep and ends the loop through the break
        // statements.
        Utils.interruptPeacefully(t);
    }

    public static boolean isDatabaseConnectionValid() {
        synchronized (LOCK) {
            return isDatabaseConnectionValid;
        }
    }

    public static void setDatabaseConnectionValid(boolean isDatabaseConnectionValid) {
        synchronized (LOCK) {
            ExternalDatabaseWatchdog.isDatabaseConnectionValid = isDatabaseConnectionValid;
        }
    }

}
