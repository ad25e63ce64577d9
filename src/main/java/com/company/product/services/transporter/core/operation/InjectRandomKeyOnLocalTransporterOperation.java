/*
 * Generates a random password, passes it with the -b option to the bhsvc program in the
 * transporter folder under the working directory, and returns that password. The program path is
 * built differently on Windows and Unix; on any other OS nothing is run, an error is logged and
 * null is returned. A non-zero exit code is logged with the program's standard output and raised
 * as an IOException, which, like every other failure, leaves run as TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InjectRandomKeyOnLocalTransporterOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    public String run() throws TransporterServiceException {
        try {
            String password = null;
            alerter.l7info("services.transporter.inject.random.key");

            if (OsUtils.isWindows()) {
                String workingDir = new File(".").getAbsolutePath();
                // The absolute path of "." ends in a backslash and a dot, so cutting at the last
                // backslash yields the working directory itself: C:\x\y\. becomes C:\x\y and the
                // program path becomes C:\x\y\transporter\bhsvc.exe.
                String productPath = workingDir.substring(0, workingDir.lastIndexOf("\\"));
                String bhsvcPath = productPath + "\\transporter\\bhsvc.exe";
                // Backslashes are turned into forward slashes before the program is run, giving
                // C:/x/y/transporter/bhsvc.exe in the example above.
                bhsvcPath = bhsvcPath.replace("\\", "/");

                password = Utils.createPassword();
                OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd(bhsvcPath, "-b", password);
                assertCorrectResponse(response);
            } else if(OsUtils.isUnix()) {

                // An empty-path File resolves to the working directory with no trailing dot, so no
                // trimming is needed here.
                String workingDir = new File("").getAbsolutePath();
                String bhsvcPath = workingDir + "/transporter/bhsvc";

                password = Utils.createPassword();

                OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd(bhsvcPath, "-b", password);
                assertCorrectResponse(response);

            } else {
                alerter.l7error("services.transporter.inject.os.not.supported");
            }

            // Password is null only on the unsupported-OS branch, because a failed command throws
            // before this point.
            if (password != null) {
                alerter.l7info("services.transporter.inject.random.key.done");
            }

            return password;
        } catch (Throwable t){
            throw new TransporterServiceException(t);
        }

    }

    private void assertCorrectResponse(OsUtils.ExecuteCmdResponse response) throws IOException {
        int exitCode = response.getExitCode();
        // Only exit code 0 counts as success; any other code logs the output and throws.
        if(exitCode == 0) {
            return;
        }
        alerter.l7error("services.transporter.inject.random.key.failed2", exitCode, response.getStdOut());
        throw new IOException(Lang.get("services.transporter.inject.random.key.failed1", exitCode));
    }

}
