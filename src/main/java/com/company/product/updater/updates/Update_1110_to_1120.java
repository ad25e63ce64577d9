/*
 * Update step from 11.1.0 to 11.2.0 that rewrites the HTTPS Connector in both the Linux and
 * Windows Tomcat configs. In each file, the text from a start marker up to the first
 * "</Connector>" after it is replaced with a fixed block that adds the HTTP/2 upgrade and an
 * SSLHostConfig. Files that are missing, unreadable or unwritable are skipped, and I/O errors are
 * only printed.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition(
    from = "11.1.0",
    to = "11.2.0",
    description = "Upgrade Apache Tomcat config file."
)
public class Update_1110_to_1120 extends AbstractUpdateStep {
    /**
     * The replaced region starts at this attribute name, so the Connector attributes before it
     * stay as they are.
     */
    private static final String STRING_FROM_START_LINUX = "sslEnabledProtocols";
    private static final String STRING_FROM_START_WINDOWS = "SSLPassword";
    private static final String STRING_FROM_END = "</Connector>";
    /**
     * Starts by closing the Connector's open tag and ends with indentation, so the "</Connector>"
     * left outside the region follows it; the placeholder password is written as literal text.
     */
    private static final String STRING_REPLACEMENT_LINUX =
        "bindOnInit=\"false\">\n\n" +
            "            <UpgradeProtocol className=\"org.apache.coyote.http2.Http2Protocol\"/>\n\n" +
            "            <SSLHostConfig protocols=\"+TLSv1.2+TLSv1.3\" honorCipherOrder=\"true\"\n" +
            "                           ciphers=\"ECDHE-ECDSA-AES128-GCM-SHA256,ECDHE-RSA-AES128-GCM-SHA256,ECDHE-ECDSA-AES256-GCM-SHA384,ECDHE-RSA-AES256-GCM-SHA384\">\n" +
            "                <Certificate certificateKeystoreFile=\"cert/.keystore\" certificateKeystorePassword=\"KEYSTORE_PASSWORD_PLACEHOLDER\"/>\n" +
            "            </SSLHostConfig>\n" +
            "        ";
    private static final String STRING_REPLACEMENT_WINDOWS =
        "scheme=\"https\" secure=\"true\" bindOnInit=\"false\">\n\n" +
            "            <UpgradeProtocol className=\"org.apache.coyote.http2.Http2Protocol\"/>\n\n" +
            "            <SSLHostConfig protocols=\"+TLSv1.2+TLSv1.3\" honorCipherOrder=\"true\"\n" +
            "                           ciphers=\"ECDHE-ECDSA-AES128-GCM-SHA256:ECDHE-RSA-AES128-GCM-SHA256:ECDHE-ECDSA-AES256-GCM-SHA384:ECDHE-RSA-AES256-GCM-SHA384:ECDHE-ECDSA-CHACHA20-POLY1305:ECDHE-RSA-CHACHA20-POLY1305:DHE-RSA-AES128-GCM-SHA256:DHE-RSA-AES256-GCM-SHA384:DHE-RSA-CHACHA20-POLY1305:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!3DES:!MD5:!PSK\">\n" +
            "                <Certificate certificateFile=\"cert/server.pem\"\n" +
            "                             certificateKeyFile=\"cert/server_private.pem\"\n" +
            "                             certificateKeyPassword=\"KEYSTORE_PASSWORD_PLACEHOLDER\"/>\n" +
            "            </SSLHostConfig>\n" +
            "        ";

    /**
     * Each file is handled on its own, so a missing Linux config does not stop the Windows one.
     */
    public void doUpdate(DatabaseManagementService databaseManagementService) {
        updateConfig(
            new File("tomcat/conf/server-linux.xml"),
            STRING_FROM_START_LINUX,
            STRING_FROM_END,
            STRING_REPLACEMENT_LINUX
        );

        updateConfig(
            new File("tomcat/conf/server-windows.xml"),
            STRING_FROM_START_WINDOWS,
            STRING_FROM_END,
            STRING_REPLACEMENT_WINDOWS
        );
    }

    private void updateConfig(File xmlConfig, String fromStart, String fromEnd, String replacement) {
        if (!xmlConfig.exists() || !xmlConfig.canRead() || !xmlConfig.canWrite()) {
            return;
        }

        try {
            // The file is read and written back in the platform default charset.
            String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
            int start = sourceConfig.indexOf(fromStart);
            // A match at index 0 counts as not found, and the end is searched only after the
            // start.
            int end = (start > 0) ? sourceConfig.indexOf(fromEnd, start) : -1;

            if (start > 0 && end >= 0) {
                log("Running Apache Tomcat config upgrade v9->v11:" + xmlConfig.getAbsolutePath());
                String source = sourceConfig.substring(start, end);
                // String.replace swaps every occurrence of the found text, not only the first.
                // Neither replacement contains its own start marker, so a second run finds nothing
                // and leaves the file unchanged.
                String resultConfig = sourceConfig.replace(source, replacement);
                FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
                log("Upgraded config successfully.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
