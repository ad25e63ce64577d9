/*
 * Performs the reboot sequence and records its progress in a static state holder that every
 * instance shares. run marks the state REBOOTING and asks ActivityService to stop all activities.
 * If that fails it records STOP_RUNNING_ACTIVITIES_FAILED with the names still running; otherwise
 * it queues a background task that copies an OS-specific restart script from the classpath into
 * the temp directory, runs it and deletes it. The state is written and read only under STATE_LOCK,
 * and one progress listener is reported at 5, 10 and 30, and at 100 on each failure path.
 */
package com.company.product.services.reboot.core.operation;

import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.reboot.core.RebootServiceException;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.dto.RebootStateHolder.STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RebootOperation {
    @Qualifier("AlerterMain")
    @Autowired
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ActivityService activityService;

    /**
     * Passed to Thread.sleep, which takes milliseconds, so the queued task waits 3 ms before
     * running the script.
     */
    private final static int REBOOT_DELAY = 3;
    /**
     * Pause applied only in multitenancy mode, after REBOOTING has been published and before
     * activities are stopped.
     */
    private final static int TIMEOUT_WAIT_CHANGE_STATE = 5000;

    private final ProgressListener progressListener = ProgressListener.create(0, 100, null);


    private static final String RESOURCE_FOLDER = "scripting/reboot/";
    private static final String LINUX_REBOOT_SCRIPT = "restart_svcs.sh";

    /**
     * Read and logged after the Linux script returns; if the file is absent nothing is logged.
     */
    public static final String LINUX_REBOOT_SCRIPT_LOG = "/tmp/nkv-install.log";
    private static final String WINDOW_REBOOT_SCRIPT = "restart_svcs.bat";

    private static final Object STATE_LOCK = new Object();
    /**
     * Static, so all instances share one state; it is mutated in place and only under STATE_LOCK.
     */
    private static final RebootStateHolder REBOOT_STATE = RebootStateHolder.empty();

    public void run() throws RebootServiceException{
        try
        {
            alerter.l7info("reboot.state.starting");

            progressListener.report(5);

            // The state is published before activities are stopped, so readers of getRebootState
            // see REBOOTING during the stop attempt.
            updateRebootState(STATE.REBOOTING, null, null, progressListener);

            if(MultitenancyInfoService.isMultitenancyModeEnabled())
                Utils.sleepPeacefully(TIMEOUT_WAIT_CHANGE_STATE);

            progressListener.report(10);

            final boolean isStoppedAll = activityService.stopAllActivities();

            progressListener.report(30);

            // This path does not throw: run returns normally and still logs "reboot.state.done",
            // so callers must read the state to learn that the reboot did not start.
            if(!isStoppedAll)
            {
                final List<String> activityNames = activityService.getRunningActivityNames();

			    final String msg = Lang.get(
			        "reboot.cannot.stop.all.activities",
			        String.join(",", activityNames),
                    VersionService.getProductVersion().getSupportUrl()
                );

                progressListener.report(100);

                updateRebootState(STATE.STOP_RUNNING_ACTIVITIES_FAILED, msg, activityNames, progressListener);
            }
            else
            {
                // The script runs on a separate task, so run returns once it is queued. Errors
                // inside the task set FAILED in the state but are never rethrown to run's caller.
                taskExecutorService.queue(Lang.get("reboot.start.rebooting.task"), BasicAccountInfo.create(), factory -> {
                    try {
                        Thread.sleep(REBOOT_DELAY);
                        doReboot();
                    } catch (Throwable cause) {
                        progressListener.report(100);
                        updateRebootState(STATE.FAILED, cause.getMessage(), null, progressListener);
                    }
                });
            }

            alerter.l7info("reboot.state.done");
        }
        catch (Throwable cause) {
             // Any failure in the sequence, including one from stopping activities, is recorded as
             // FAILED with the cause's message before being rethrown wrapped.
             progressListener.report(100);
             updateRebootState(STATE.FAILED, cause.getMessage(), null, progressListener);
             throw new RebootServiceException(cause);
        }
    }

    public RebootStateHolder getRebootState() {
        synchronized(STATE_LOCK){
            // Returns a new holder built from the shared one while the lock is held, so the read
            // cannot interleave with updateRebootState.
            return new RebootStateHolder(REBOOT_STATE);
        }
    }


    private void updateRebootState(final STATE state, @N final String failureReason, @N final List<String> runningActivities, @N final ProgressListener progressListener) {
        synchronized(STATE_LOCK){
            // Each call passes all four values, with null for those that do not apply to the new
            // state, for example no running activities when FAILED.
            REBOOT_STATE
                .setState(state)
                .setFailureReason(failureReason)
                .setRunningActivities(runningActivities)
                .setProgressListener(progressListener);
        }
    }

    private void doReboot() throws Exception {
        // Windows uses the .bat script; every other OS gets the .sh script.
        String script = OsUtils.isWindows() ? WINDOW_REBOOT_SCRIPT : LINUX_REBOOT_SCRIPT;

        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File scriptTargetFile = null;

        try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
            // Creates a uniquely named file such as "reboot<random>_restart_svcs.sh" in
            // java.io.tmpdir, then fills it from the classpath stream.
            scriptTargetFile = Files.createTempFile(tmpDir.toPath(), "reboot", "_" + script).toFile();
            FileUtils.copyInputStreamToFile(scriptStream, scriptTargetFile);

            alerter.l7info("reboot.execute.script", scriptTargetFile.getPath());

            if (OsUtils.isLinux()) {
                // The file is made executable with chmod 755 and then run through /bin/sh; each
                // command blocks until it exits.
                executeCmd("chmod", "755", scriptTargetFile.getAbsolutePath());
                executeCmd("/bin/sh", scriptTargetFile.getAbsolutePath());

                dumpLogFile(LINUX_REBOOT_SCRIPT_LOG);
            } else {
                executeCmd("cmd.exe", "/c", scriptTargetFile.getAbsolutePath());
            }
        } finally {
            if(scriptTargetFile != null) {
                alerter.l7info("reboot.delete.script", scriptTargetFile.getPath());

                // If immediate deletion fails, removal is deferred to JVM exit. The finally block
                // runs whether or not the script succeeded.
                if(!scriptTargetFile.delete()) {
                    scriptTargetFile.deleteOnExit();
                }
            }
        }
    }

    private void dumpLogFile(final String logFilePath) {
        try {
            final File logFile = new File(logFilePath);

            // A missing log is not an error; the method simply returns.
            if(!logFile.exists()) {
                return;
            }

            final String logContents = FileUtils.readFileToString(logFile, StandardCharsets.UTF_8);

            alerter.l7info("reboot.script.log", logContents);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void executeCmd(final String ...command) throws IOException, InterruptedException {
        // stderr is merged into stdout and both are discarded to the platform null device, so only
        // the exit code survives.
        final ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.to(new File(OsUtils.isWindows() ? "NUL" : "/dev/null")));
        final Process process = builder.start();

        // Blocks until the command finishes. A nonzero exit code is logged but not raised.
        int exitCode = process.waitFor();
        alerter.l7info("reboot.state.return.code", String.join(" ", command), exitCode);
    }
}
