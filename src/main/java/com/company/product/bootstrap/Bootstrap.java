package com.company.product.bootstrap;

import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.updates.ReconcileSslCertificateChain;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.tomcat.SelfSignedCertificateGenerator;
import com.company.product.utils.tomcat.TomcatSslConfigEditor;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * The program's start.
 * <p>
 * The data folder is the working directory (all data paths of the program are relative to it); the HTTPS port is
 * taken from the server configuration, where it reads the system property {@code product.https.port}.
 * <pre>
 * java -cp ... com.company.product.bootstrap.Bootstrap [--data DIR] [--port HTTPS_PORT] [--http-port HTTP_PORT]
 * </pre>
 * or the system properties {@code product.data.dir}, {@code product.https.port} (default 8443) and
 * {@code product.http.port} (a plain HTTP connector besides HTTPS, none by default). A data folder other than the
 * working directory starts the program again with that folder as its working directory.
 * <p>
 * In order: logging, the user data settings, the database check and update, the SSL chain declaration, then the
 * web server — whose start refreshes the Spring context — and last the master tenant is enabled.
 */
public final class Bootstrap {

    public static final String PROPERTY_DATA_DIR = "product.data.dir";
    public static final String PROPERTY_HTTPS_PORT = "product.https.port";
    public static final String PROPERTY_HTTP_PORT = "product.http.port";
    public static final int DEFAULT_HTTPS_PORT = 8443;

    private static final String TOMCAT_DIR = "tomcat";
    private static final String LINUX_CONFIG = "conf/server-linux.xml";
    private static final String WINDOWS_CONFIG = "conf/server-windows.xml";

    private static volatile CustomCatalina catalina;

    private Bootstrap() {
    }

    /**
     * The running web server; null before the start.
     */
    public static CustomCatalina getCatalina() {
        return catalina;
    }

    public static void main(String[] args) throws Exception {
        String dataDir = System.getProperty(PROPERTY_DATA_DIR);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (arg) {
                case "--data" -> {
                    dataDir = require(arg, value);
                    i++;
                }
                case "--port" -> {
                    System.setProperty(PROPERTY_HTTPS_PORT, String.valueOf(Integer.parseInt(require(arg, value))));
                    i++;
                }
                case "--http-port" -> {
                    System.setProperty(PROPERTY_HTTP_PORT, String.valueOf(Integer.parseInt(require(arg, value))));
                    i++;
                }
                default -> throw new IllegalArgumentException("Unknown argument: " + arg
                        + " (use --data DIR, --port HTTPS_PORT, --http-port HTTP_PORT)");
            }
        }
        if (dataDir != null && !isWorkingDirectory(dataDir)) {
            System.exit(restartIn(new File(dataDir)));
            return;
        }
        if (System.getProperty(PROPERTY_HTTPS_PORT) == null) {
            System.setProperty(PROPERTY_HTTPS_PORT, String.valueOf(DEFAULT_HTTPS_PORT));
        }
        int exitCode = start();
        System.exit(exitCode);
    }

    private static int start() throws Exception {
        prepareDataFolder();

        LoggingServiceImpl.setup();
        Logger log = LogManager.getLogger("Main");
        log.info("Starting in {}, HTTPS port {}", new File("").getAbsolutePath(), System.getProperty(PROPERTY_HTTPS_PORT));

        UserdataSettingsServiceImpl.setup();
        // the port the updater checks the program on
        new UserdataSettingsServiceImpl().setValue("webui.port", System.getProperty(PROPERTY_HTTPS_PORT));
        new ProductUpdater().checkAndUpdate();
        ReconcileSslCertificateChain.run();

        File tomcatDir = new File(TOMCAT_DIR).getAbsoluteFile();
        String configFile = WebUtils.isUsingApr() && new File(tomcatDir, WINDOWS_CONFIG).isFile() ? WINDOWS_CONFIG : LINUX_CONFIG;
        System.setProperty("catalina.base", tomcatDir.getPath());
        System.setProperty("catalina.home", tomcatDir.getPath());
        ensureCertificate(tomcatDir, new File(tomcatDir, configFile), log);

        int httpPort = Integer.getInteger(PROPERTY_HTTP_PORT, 0);
        CustomCatalina server = new CustomCatalina(tomcatDir, configFile, new WebContextInitializer(), httpPort);
        server.setAwait(false);
        catalina = server;
        server.load();
        server.start();
        WebApplicationContext context = WebContextInitializer.getRootContext();
        if (server.getServer() == null || context == null) {
            log.error("The web server did not start");
            return 1;
        }

        context.getBean(MultitenancyService.class).enableMasterTenantOnStartup();
        log.info("Started");

        server.getServer().await();
        server.stop();
        return 0;
    }

    /**
     * Default files the program edits later (the web server configuration) are copied into the data folder on the
     * first start; the console's built-in message files are written from the program's message texts at each start.
     */
    private static void prepareDataFolder() throws IOException {
        copyDefault("tomcat/conf/server-linux.xml");
        ExpertLocalizationFileService.writeDefaultLocalizationFiles();
        new File("userdata/temp").mkdirs();
        new File("logs").mkdirs();
        new File("tomcat/webapp/default").mkdirs(); // the web root (two-factor QR codes, localization files)
    }

    private static void copyDefault(String path) throws IOException {
        File target = new File(path);
        if (target.exists()) {
            return;
        }
        try (InputStream in = Bootstrap.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return;
            }
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(in, target.toPath());
        }
    }

    /**
     * Makes a self-signed certificate where the server configuration names its keystore or certificate files, when
     * they are not there yet (first start).
     */
    private static void ensureCertificate(File tomcatDir, File serverConfig, Logger log) throws Exception {
        String keystore = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateKeystoreFile");
        String certificateFile = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateFile");
        String keyFile = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateKeyFile");
        if (keystore != null) {
            File keystoreFile = resolve(tomcatDir, keystore);
            if (!keystoreFile.exists()) {
                String password = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateKeystorePassword");
                String type = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateKeystoreType");
                String alias = TomcatSslConfigEditor.getCertificateAttribute(serverConfig, "certificateKeyAlias");
                SelfSignedCertificateGenerator.writeKeystore(SelfSignedCertificateGenerator.generate(), keystoreFile,
                        type != null ? type : "JKS", password != null ? password : "changeit", alias != null ? alias : "tomcat");
                log.info("Created a self-signed certificate in {}", keystoreFile);
            }
        } else if (certificateFile != null && keyFile != null) {
            File cert = resolve(tomcatDir, certificateFile);
            File key = resolve(tomcatDir, keyFile);
            if (!cert.exists() || !key.exists()) {
                SelfSignedCertificateGenerator.writePem(SelfSignedCertificateGenerator.generate(), cert, key);
                log.info("Created a self-signed certificate in {}", cert);
            }
        }
    }

    private static File resolve(File base, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(base, path);
    }

    private static String require(String arg, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Missing value after " + arg);
        }
        return value;
    }

    private static boolean isWorkingDirectory(String dir) throws IOException {
        Path wanted = new File(dir).getCanonicalFile().toPath();
        Path current = new File("").getCanonicalFile().toPath();
        return wanted.equals(current);
    }

    /**
     * Starts the program again with the data folder as working directory, and waits for it.
     */
    private static int restartIn(File dataDir) throws IOException, InterruptedException {
        dataDir.mkdirs();
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
        for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!jvmArg.startsWith("-D" + PROPERTY_DATA_DIR + "=")) {
                command.add(jvmArg);
            }
        }
        for (String property : new String[]{PROPERTY_HTTPS_PORT, PROPERTY_HTTP_PORT}) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add("-cp");
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).getAbsolutePath());
        }
        command.add(String.join(File.pathSeparator, classPath));
        command.add(Bootstrap.class.getName());
        Process process = new ProcessBuilder(command).directory(dataDir).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process.waitFor();
    }
}
