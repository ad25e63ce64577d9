/*
 * Prepares and launches the product updater on Linux. The work is done in shell commands run by
 * executeCmd, which waits for each one, logs its exit code and throws on a nonzero exit, so the
 * first failing step stops upgrade. The staging directory is written entirely from Java first: the
 * properties file, the updater script, the class files, the jre copy and the scripts. Only after
 * that do chmod, rm, mv and cp run, in a fixed order, ending with the start script. cleanup and
 * dumpLog act on the same fixed install and log paths that upgrade uses.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance. upgrade stages the updater script, the
 * daemon classes, a JRE copy and the start scripts in a private temp directory, moves them to
 * LINUX_INSTALL_TEMP_DIR, then runs the start script from there.
 */
@Component(value = "LinuxUpdaterService")
@Scope(value = "prototype")
public class LinuxUpdaterServiceImpl implements UpdaterService {
	@Autowired
	@Qualifier("AlerterAutoUpdate")
	protected Alerter alerter;
	@Autowired
	ResourcePatternResolver resourceResolver;

	@Autowired
	private ConfigurationInfoService configurationInfoService;
	@Autowired
	private UserdataSettingsService userdataSettingsService;

	/**
	 * Not the staging directory: after the move it is recreated only to hold a copy of the
	 * properties file.
	 */
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";
	/**
	 * Can be overridden with the product.updater.dir system property, which is read once when the
	 * class loads.
	 */
	private static final String LINUX_TEMP_DIR = System.getProperty("product.updater.dir", "/opt/product/tmp");
	/**
	 * Ends in a slash so file names can be appended directly, as the cp and /bin/sh steps do.
	 */
	private static final String LINUX_INSTALL_TEMP_DIR = LINUX_TEMP_DIR + "/autoupdate/";

	private static final String RESOURCE_FOLDER = "scripting/autoupdate/";
	private static final String START_UPDATER_SERVICE_SCRIPT = "startupdsvc.sh";
	private static final String START_SERVICE_SCRIPT = "start";
	private static final String START_PRODUCT_SERVICES_SCRIPT = "startsvcs.sh";

	/**
	 * For com.company.product.services.autoupdate.daemon.ProductUpdateDaemon this gives
	 * com/company/product/services/autoupdate/daemon/ProductUpdateDaemon, and DAEMON_FOLDER keeps
	 * everything up to and including the last slash.
	 */
	private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
	private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);

	/**
	 * Package-private so the Windows implementation reuses it; javax.xml.bind becomes
	 * javax/xml/bind/.
	 */
	static final String DATATYPE_CONVERTER_FOLDER = javax.xml.bind.DatatypeConverter.class.getPackageName().replace('.', '/') + "/";

	private static final String JRE_PATH = "jre";
	private static final String UNIX_JAVA_BIN = "/bin/java";

	private static final String UNIX_UPDATER_FILE_NAME = "Product_Updater.sh";
	private static final String LINUX_PATH_INSTALL_LOG = "/tmp/product-install.log";
	private static final String CONFIG_PROPERTIES_FILE_NAME = "Product_Updater.properties";
	private static final String LINUX_MODE = "linux";

	/**
	 * The steps run in a fixed order and any failure aborts the rest. InterruptedException passes
	 * through unchanged, and every other Throwable, runtime errors included, is wrapped in
	 * AutoUpdateServiceException.
	 */
	@Override
	public void upgrade(final File updaterFile) throws AutoUpdateServiceException, InterruptedException {
		try {
			// A fresh, uniquely named directory on every call, so leftovers from an earlier run
			// cannot mix into this staging.
			File tmpDir = Files.createTempDirectory("autoupdate").toFile();
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}

			Properties config = new Properties();
			config.put(UpdaterService.CONFIG_OS_TYPE_KEY, LINUX_MODE);
			// Properties values are stored as text, so the flag is the string true or false.
			config.put(UpdaterService.CONFIG_EC2_FLAG_KEY, isRunningOnEc2Instance());
			// An empty relative path resolves to the JVM's working directory; the relative jre
			// folder below is resolved against the same directory.
			config.put(UpdaterService.CONFIG_SVC_PATH_KEY, new File("").getAbsolutePath());
			// Properties is a Hashtable, so a null port value would throw NullPointerException
			// here, which ends up wrapped by the catch below.
			config.put(UpdaterService.CONFIG_SVC_PORT_KEY, userdataSettingsService.getValue("webui.port"));

			File configFile = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
			if (!configFile.exists()) {
				configFile.createNewFile();
			}

			try (FileWriter fw = new FileWriter(configFile)) {
				config.store(fw, "Updater properties");
			}

			File updaterScriptFile = new File(tmpDir, UNIX_UPDATER_FILE_NAME);
			FileUtils.copyFile(updaterFile, updaterScriptFile);

			// Every class in the daemon's package is copied, including nested classes, not just
			// ProductUpdateDaemon.
			// The daemon's classes and the JAXB classes of its failure report (not in the JRE)
			for (String folder : new String[] {DAEMON_FOLDER, DATATYPE_CONVERTER_FOLDER}) {
				// classpath*: gathers matches from every classpath root, so classes of the package
				// spread over several jars are all found.
				Resource[] resources = this.resourceResolver.getResources("classpath*:" + folder + "*.class");
				for (Resource resource : resources) {
					try (InputStream stream = resource.getInputStream()) {
						// The package path is kept, for example
						// com/company/product/services/autoupdate/daemon/ProductUpdateDaemon.class,
						// so the staging directory can serve as a classpath root.
						File cpFile = new File(tmpDir, folder + resource.getFilename());
						FileUtils.copyInputStreamToFile(stream, cpFile);
					}
				}
			}

			File jreFolder = new File(JRE_PATH);
			File jreFolderTemp = new File(tmpDir, JRE_PATH);
			if (jreFolderTemp.exists()) {
				jreFolderTemp.delete();
			}
			FileUtils.copyDirectory(jreFolder, jreFolderTemp);

			File startUpdaterScriptFile = new File(tmpDir, START_UPDATER_SERVICE_SCRIPT);
			File startScriptFile = new File(tmpDir, START_SERVICE_SCRIPT);
			File startServicesScriptFile = new File(tmpDir, START_PRODUCT_SERVICES_SCRIPT);

			try (InputStream startUpdaterStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_UPDATER_SERVICE_SCRIPT);
			     InputStream startStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_SERVICE_SCRIPT);
			     InputStream startServicesStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + START_PRODUCT_SERVICES_SCRIPT)) {
				FileUtils.copyInputStreamToFile(startUpdaterStream, startUpdaterScriptFile);
				FileUtils.copyInputStreamToFile(startStream, startScriptFile);
				FileUtils.copyInputStreamToFile(startServicesStream, startServicesScriptFile);
			}

			String updaterScriptPath = updaterScriptFile.getAbsolutePath();
			String startUpdaterScriptPath = startUpdaterScriptFile.getAbsolutePath();
			String startScriptPath = startScriptFile.getAbsolutePath();
			// Holds the java binary of the staged jre, for example <tmpDir>/jre/bin/java.
			String javawFilePath = jreFolderTemp.getAbsolutePath() + UNIX_JAVA_BIN;

			// Modes are set before the move, and mv keeps them in the install directory.
			executeCmd("chmod", "755", javawFilePath);
			executeCmd("chmod", "755", updaterScriptPath);
			executeCmd("chmod", "755", startUpdaterScriptPath);
			executeCmd("chmod", "755", startScriptPath);

			//move the prepared temp dir to a non-temp folder
			executeCmd("mkdir", "-p", LINUX_TEMP_DIR);
			// The old install dir is removed first so that mv renames the staging dir into place; if the
			// target still existed, mv would nest the staging dir inside it.
			executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR);
			// Widens the staging directory to 755 so that, once it becomes the install directory,
			// other users can read and enter it.
			executeCmd("chmod", "755", tmpDir.getAbsolutePath());
			executeCmd("mv", tmpDir.getAbsolutePath(), LINUX_INSTALL_TEMP_DIR);

			//recreate the temp dir with a copy of the properties file
			executeCmd("mkdir", "-p", TEMP_DIR);
			executeCmd("cp", LINUX_INSTALL_TEMP_DIR + CONFIG_PROPERTIES_FILE_NAME, TEMP_DIR);
			// The script is started from the moved location, not from the staging dir. It runs through
			// /bin/sh, so it does not depend on its own execute bit.
			executeCmd("/bin/sh", LINUX_INSTALL_TEMP_DIR + START_UPDATER_SERVICE_SCRIPT);
		} catch (InterruptedException ie) {
			throw ie;
		} catch (Throwable t) {
			throw new AutoUpdateServiceException(t);
		}
	}

	/**
	 * Failures are only logged by message and never thrown, so callers cannot tell whether the
	 * directory was removed.
	 */
	@Override
	public void cleanup() {
		try {
			executeCmd("rm", "-rf", LINUX_INSTALL_TEMP_DIR);
		} catch (Throwable t) {
			alerter.error(t.getMessage());
		}
	}

	/**
	 * The dump goes to logs/0 under the working directory; Commons IO copyFile creates that parent
	 * if needed, and a missing install log surfaces as an IOException that is only logged.
	 */
	@Override
	public void dumpLog() {
		try {
			File logFile = new File(LINUX_PATH_INSTALL_LOG);
			File dumpFile = new File("logs/0/install-dump.log");

			FileUtils.copyFile(logFile, dumpFile);
		} catch (IOException e) {
			alerter.error(e);
		}
	}

	/**
	 * No shell is involved, so each argument reaches the program verbatim, without globbing or
	 * quoting. Stderr is merged into stdout and fully read before waitFor, so the child cannot
	 * stall on a full pipe. On failure the collected output becomes the exception message.
	 */
	private void executeCmd(String... command) throws AutoUpdateServiceException, IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true);
		Process process = builder.start();

		String out = output(process.getInputStream());
		int exitCode = process.waitFor();

		alerter.l7info("autoupdate.run.updater.script.return.exit.code", new Object[]{StringUtils.join(command, " "), exitCode});

		if (exitCode != 0) {
			throw new AutoUpdateServiceException(out);
		}
	}

	/**
	 * Reads with the platform default charset until the process closes its output, ending every
	 * line with the system line separator.
	 */
	private static String output(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line + System.getProperty("line.separator"));
			}
		}
		return sb.toString();
	}

	/**
	 * A non-null local instance id counts as running on EC2.
	 */
	private String isRunningOnEc2Instance() {
		return Boolean.toString(this.configurationInfoService.getLocalEc2InstanceId() != null);
	}
}
