/*
 * Applies a staged product update and rolls it back if the product stops answering. main loads the
 * properties from the temp autoupdate folder and copies the product tree into a backup folder. It
 * then runs the platform updater if present and polls the local HTTPS API until it answers or 30
 * checks have passed. With no answer, it copies the backup back, removes files the update added
 * and restarts the services. Failures that reach main are posted to the local router endpoint. The
 * helpers read the shared static config, so they depend on main loading it first.
 */
package com.company.product.services.autoupdate.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

public class ProductUpdateDaemon {

    /**
     * The Linux updater, backup folder and start script live here; the base folder comes from the
     * product.updater.dir system property, falling back to /opt/product/tmp.
     */
    private static final String LINUX_INSTALL_TEMP_DIR = System.getProperty("product.updater.dir", "/opt/product/tmp") + "/autoupdate";
    /**
     * Holds the properties file on both platforms and, on Windows, also the updater and the backup
     * folder.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
    private static final String LINUX_UPDATER_FILE_NAME = "Product_Updater.sh";
    private static final String WINDOWS_UPDATER_FILE_NAME = "Product_Updater.exe";
    private static final String CONFIG_PROPERTIES_FILE = "Product_Updater.properties";
    private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";

    private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";
    /**
     * Matched against the last line of the Windows install log; group 1 is the numeric code, so
     * "Exit code: 3" yields 3.
     */
    private static final String WINDOWS_EXIT_CODE_PATTERN = "Exit code:\\s+(\\d+)";
    private static final String RUN_FAILED_MESSAGE = "The updater execution run has failed! (Exit code: %d)";

    private static final String WINDOWS_DIRECTOR_SERVICE_NAME = "backup_replication";
    private static final String WINDOWS_TRANSPORTER_SERVICE_NAME = "bhsvc";

    private static final String WINDOWS_MODE = "windows";
    private static final String LINUX_MODE = "linux";

    private static final String BACKUP_FOLDER = "ProductBackup";
    private static final String USERDATA_FOLDER = "userdata";

    /**
     * Number of state checks in main, one second apart, before the product counts as not started.
     */
    private static final int WAITING_PRODUCT_START_RETRIES = 30;

    private static final String CONFIG_OS_TYPE_KEY = "os.type";
    private static final String CONFIG_SVC_PATH_KEY = "svc.path";
    private static final String CONFIG_EC2_FLAG_KEY = "ec2.flag";
    private static final String CONFIG_SVC_PORT_KEY = "svc.port";
    /**
     * Filled once by main from the properties file and read by the other methods; a call made
     * before loading sees null for every key.
     */
    private static final Properties config = new Properties();

    /**
     * Result of one call to checkProductSystemState; only RESPONSE ends the wait loop before the
     * retry limit.
     */
    private enum SYSTEM_STATE {
        RESPONSE,
        NO_RESPONSE
    }

    private static final String TLS = "TLSv1.2";
    private static final String UTF8 = "UTF-8";
    // Accepts any server certificate for the local service connections
    private static final TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
    };

    public static void main(String[] args) throws Exception {
        File installerFile = null;
        File configFile = null;
        File backupDir = null;
        // Held back so an updater error is still reported, but only after the state check and any
        // restore have run.
        Exception updateFailure = null;
        try {
            final File tmpDir = new File(TEMP_DIR);
            configFile = new File(tmpDir, CONFIG_PROPERTIES_FILE);
            try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                config.load(reader);
            }
            final String osType = config.getProperty(CONFIG_OS_TYPE_KEY);
            if (!WINDOWS_MODE.equalsIgnoreCase(osType) && !LINUX_MODE.equalsIgnoreCase(osType)) {
                // An unknown or missing os.type ends the run here; the finally block still deletes
                // the config file, and System.exit is not reached.
                return;
            }
            final boolean isWindows = WINDOWS_MODE.equalsIgnoreCase(osType);

            final String productPath = config.getProperty(CONFIG_SVC_PATH_KEY);
            final File installTempDir = new File(isWindows ? TEMP_DIR : LINUX_INSTALL_TEMP_DIR);
            backupDir = new File(installTempDir, BACKUP_FOLDER);

            // The backup is taken before the updater runs; a copy failure throws and skips the
            // update entirely.
            backupProduct(backupDir, productPath);

            if (installTempDir.exists()) {
                installerFile = new File(installTempDir, isWindows ? WINDOWS_UPDATER_FILE_NAME : LINUX_UPDATER_FILE_NAME);
                if (installerFile.exists()) {
                    try {
                        if (isWindows) {
                            runProductUpdaterInWindows(installerFile);
                        } else {
                            runProductUpdaterInLinux(installerFile);
                        }
                    } catch (Exception updateEx) {
                        // reported once the product is back: restored below when it does not answer
                        updateFailure = updateEx;
                    }
                }
            }
            boolean failToStartProduct = false;
            int count = 0;
            // Checks 1 to 29 that fail sleep one second and retry, and a failed 30th check sets
            // the flag, so the product gets about 29 seconds to answer. Any answer breaks out at
            // once.
            while (true) {
                count++;
                final SYSTEM_STATE systemState = checkProductSystemState();
                if (!SYSTEM_STATE.RESPONSE.equals(systemState)) {
                    if (count < WAITING_PRODUCT_START_RETRIES) {
                        Thread.sleep(1000);
                        continue;
                    }
                    failToStartProduct = true;
                }
                break;
            }
            // Restore is tied only to the product not answering; an updater error alone leaves the
            // updated files in place. The inner finally restarts the services even if the restore
            // throws.
            if (failToStartProduct) {
                try {
                    restoreProduct(backupDir, productPath);
                } finally {
                    if (isWindows) {
                        startProductServicesInWindows();
                    } else {
                        startProductServicesInLinux();
                    }
                }
            }
            // Rethrown so the outer catch passes its message to callbackOnFailure.
            if (updateFailure != null) {
                throw updateFailure;
            }
        } catch (Exception ex) {
            final String failureReason = ex.getMessage();
            callbackOnFailure(failureReason);
        } finally {
            // Runs on every exit path, including the early return, so the installer, the config
            // file and the backup are removed after each run.
            if (installerFile != null && installerFile.exists()) {
                Files.delete(installerFile.toPath());
            }
            if (configFile != null && configFile.exists()) {
                Files.delete(configFile.toPath());
            }
            deleteBackupFiles(backupDir);
        }

        System.exit(0);
    }

    static void backupProduct(File backupDir, String productFolder) throws Exception {
        // Clearing first matters because Files.copy without REPLACE_EXISTING throws when the
        // target already exists.
        deleteBackupFiles(backupDir);
        final boolean[] result = new boolean[] { true };
        try (final Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            filterPaths(productFolder, paths).forEach(path -> {
                // Example: productFolder /opt/product and file /opt/product/bin/app.jar give
                // /bin/app.jar, which lands at <backupDir>/bin/app.jar.
                final Path targetPath = Paths.get(backupDir.getAbsolutePath(), path.toString().replace(productFolder, ""));
                try {
                    Files.createDirectories(targetPath.getParent());
                    Files.copy(path, targetPath);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // A failed copy is logged and flagged but the walk goes on, so the error is
                    // raised only after every other file has been tried.
                    result[0] = false;
                }
            });
        }
        if (!result[0]) {
            throw new Exception("The updater cannot backup the whole product!");
        }
    }

    static void deleteBackupFiles(File backupDir) throws IOException {
        if (backupDir != null && backupDir.exists()) {
            try (final Stream<Path> paths = Files.walk(backupDir.toPath())) {
                // Reverse order visits children before their parents, since File.delete removes a
                // directory only when it is empty; its boolean result is ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static SYSTEM_STATE checkProductSystemState() {
        try {
            final SSLContext ctx = SSLContext.getInstance(TLS);
            ctx.init(null, trustAllCerts, new SecureRandom());
            // Replaces the process-wide default SSL context and hostname verifier before
            // connecting, on every call.
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);

            final String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);
            String urlParameters = "requestType=GET_SYSTEM_STATE";
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            // The port comes from svc.port in the loaded config, and the form body asks the open
            // API for GET_SYSTEM_STATE.
            final URLConnection connection = new URL("https://localhost:" + svcPort + "/c/openApi").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            try (final OutputStream output = connection.getOutputStream()) {
                output.write(postData);
            }
            final StringBuffer sb = new StringBuffer();
            // Any reply read without an exception counts as RESPONSE, whatever it says;
            // HttpURLConnection throws here for error statuses, which becomes NO_RESPONSE.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = br.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
            }
            System.out.println(sb);
            return SYSTEM_STATE.RESPONSE;
        } catch (Exception e) {
            return SYSTEM_STATE.NO_RESPONSE;
        }
    }

    static void restoreProduct(File backupDir, String productFolder) throws IOException {
        final boolean[] result = new boolean[] { true };
        // The first pass copies every backed-up file back over the product, creating missing
        // parent folders.
        try (final Stream<Path> paths = Files.walk(backupDir.toPath())) {
            paths.filter(Files::isRegularFile).forEach(path -> {
                final String filePath = path.toString();
                // Reverses the mapping in backupProduct: <backupDir>/bin/app.jar becomes
                // <productFolder>/bin/app.jar.
                final Path targetPath = Paths.get(productFolder, filePath.replace(backupDir.getAbsolutePath(), ""));
                try {
                    if (Files.notExists(targetPath)) {
                        Files.createDirectories(targetPath.getParent());
                        Files.createFile(targetPath);
                    }
                    Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    result[0] = false;
                }
            });
        }

        // Remove redundant files from the product (files that were created after update)
        try (final Stream<Path> paths = Files.walk(Paths.get(productFolder))) {
            // Uses the same filter as backupProduct, so logs, updates and the excluded userdata
            // folders are neither compared nor deleted.
            filterPaths(productFolder, paths).forEach(path -> {
                final Path originalPath = Paths.get(backupDir.getAbsolutePath(), path.toString().replace(productFolder, ""));
                if (Files.notExists(originalPath)) {
                    try {
                        Files.delete(path);
                    } catch (IOException ioe) {
                        // Delete failures are only logged and do not set the result flag, so only
                        // copy failures make the restore throw.
                        ioe.printStackTrace();
                    }
                }
            });
        }
        if (!result[0]) {
            throw new IOException("The updater cannot restore the whole product!");
        }
    }

    /**
     * Each service is started in its own try, so a failure starting the first still lets the
     * second be tried.
     */
    private static void startProductServicesInWindows() {
        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_DIRECTOR_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            executeCmd("cmd.exe", "/c", "net", "start", WINDOWS_TRANSPORTER_SERVICE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startProductServicesInLinux() {
        try {
            // The start script is expected next to the Linux updater in the install temp folder.
            final File installTempDir = new File(LINUX_INSTALL_TEMP_DIR);
            final File scriptFile = new File(installTempDir, START_PRODUCT_SERVICES_SCRIPT);
            executeCmd("/bin/sh", scriptFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runProductUpdaterInLinux(File installerFile) throws Exception {
        // A missing ec2.flag parses as false, so the extra -e argument is passed only when the
        // value is "true", in any letter case.
        final boolean ec2Flag = Boolean.parseBoolean(config.getProperty(CONFIG_EC2_FLAG_KEY));
        String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();
        if (ec2Flag) {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-e", "-u", "--eula-accept", "-n");
        } else {
            executeCmd("/bin/sh", scriptTargetFileAbsolutePath, "-u", "--eula-accept", "-n");
        }
    }

    static void runProductUpdaterInWindows(File installerFile) throws Exception {
        final String scriptTargetFileAbsolutePath = installerFile.getAbsolutePath();
        // executeCmd already checks the process exit code; the install log below gives a second
        // check.
        executeCmd("\"" + scriptTargetFileAbsolutePath + "\"", "--update", "--eula-accept", "--release-notes");

        // Only the last line of the log is examined: "Exit code: 2" throws with
        // RUN_FAILED_MESSAGE, while a line with no match or an empty log passes. A missing log
        // file throws from the reader.
        try (final BufferedReader input = new BufferedReader(new FileReader(WINDOWS_PATH_INSTALL_LOG))) {
            String last = "";
            String line = "";
            while ((line = input.readLine()) != null) {
                last = line;
            }
            Pattern pattern = Pattern.compile(WINDOWS_EXIT_CODE_PATTERN);
            Matcher matcher = pattern.matcher(last);
            if (matcher.find()) {
                final int exitCode = Integer.parseInt(matcher.group(1));
                if (exitCode != 0) {
                    throw new Exception(String.format(RUN_FAILED_MESSAGE, exitCode));
                }
            }
        }
    }

    private static void executeCmd(String... command) throws Exception {
        // Merging stderr into stdout lets one reader drain all of the child's output.
        final ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
        final Process process = builder.start();
        // Output is read to the end before waitFor, so the child does not stall on a full pipe.
        final String processOutput = output(process.getInputStream());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            String failureReason = processOutput;
            // A nonzero exit uses the captured output as the message, or the formatted code when
            // the output is blank; exit 5 with no output gives "... (Exit code: 5)".
            if (failureReason.trim().isEmpty()) {
                failureReason = String.format(RUN_FAILED_MESSAGE, exitCode);
            }
            throw new Exception(failureReason);
        }
    }

    private static String output(InputStream inputStream) throws IOException {
        final StringBuilder sb = new StringBuilder();
        // Uses the platform default charset and rejoins lines with the system line separator.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + System.getProperty("line.separator"));
            }
        }
        return sb.toString();
    }

    private static void callbackOnFailure(String failureReason) {
        try {
            final String svcPort = config.getProperty(CONFIG_SVC_PORT_KEY);
            final String url = "https://localhost:" + svcPort + "/c/router";
            String action = "AutoUpdateManagement";
            String method = "failToUpdate";
            String tid = "1";
            // The sid is the MD5 of the concatenated action, method and tid, that is of
            // "AutoUpdateManagementfailToUpdate1", as 32 uppercase hex digits.
            String hash = md5(action + method + tid);
            // Keep the reason a valid JSON string value
            String data = (failureReason == null ? "" : failureReason).replaceAll("\"", "").replace("\\", "\\\\")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");

            // The body is an RPC-style JSON object with the reason as its single data element.
            // Quotes are dropped and backslashes doubled before \r, \n and \t become escapes, so
            // the new escapes are not doubled: a"b\c becomes ab\\c.
            String param = "{\"sid\":\""+hash+"\", \"action\":\""+action+"\", \"method\":\""+method+"\", " +
                    "\"data\":[\""+data+"\"], \"type\": \"rpc\", \"tid\": "+tid+"}";


            final SSLContext ctx = SSLContext.getInstance(TLS);
            ctx.init(null, trustAllCerts, new SecureRandom());
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
            final URLConnection connection = new URL(url).openConnection();

            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", UTF8);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (final OutputStream output = connection.getOutputStream()) {
                output.write(param.getBytes(StandardCharsets.UTF_8));
            }
            // Opening the input stream sends the request; the reply is not read, and any failure
            // is only logged, so reporting never throws out of main.
            connection.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps regular files outside logs and updates directly under productFolder, and outside
     * plugin-data, event-data and temp under any userdata folder. Directories are dropped, so
     * callers recreate them from file parents.
     */
    private static Stream<Path> filterPaths(String productFolder, Stream<Path> paths) {
        // With productFolder /opt/product, /opt/product/logs/a.log and
        // /opt/product/userdata/temp/x are dropped, while /opt/product/bin/app.jar is kept.
        return paths.filter(path -> !path.toString().contains(productFolder + File.separator + "logs" + File.separator))
                .filter(path -> !path.toString().contains(productFolder + File.separator + "updates" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "plugin-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "event-data" + File.separator))
                .filter(path -> !path.toString().contains(USERDATA_FOLDER + File.separator + "temp" + File.separator))
                .filter(Files::isRegularFile);
    }

    private static String md5(String data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes(StandardCharsets.UTF_8));
        final byte[] digest = md.digest();
        // printHexBinary writes two uppercase hex digits per byte, so the 16-byte digest becomes
        // 32 characters.
        return DatatypeConverter.printHexBinary(digest);
    }
}
