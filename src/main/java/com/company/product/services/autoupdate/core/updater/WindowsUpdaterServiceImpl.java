/*
 * Prepares and runs the updater on Windows. It stages the properties file, the updater executable,
 * the daemon and JAXB class files and a jre copy into the fixed TEMP_DIR. It then starts
 * ProductUpdateDaemon with the staged java, using that directory as the classpath, and waits for
 * it to exit. Unlike the Linux variant, nothing is moved afterwards, so cleanup deletes that same
 * directory.
 */
package com.company.product.services.autoupdate.core.updater;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component(value = "WindowsUpdaterService")
@Scope(value = "prototype")
public class WindowsUpdaterServiceImpl implements UpdaterService {

	@Autowired
	@Qualifier("AlerterAutoUpdate")
	protected Alerter alerter;
	@Autowired
	ResourcePatternResolver resourceResolver;

	@Autowired
	private ConfigurationInfoService configurationInfoService;
	@Autowired
	private UserdataSettingsService userdataSettingsService;

	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + "/autoupdate";

	private static final String DAEMON_PATH = ProductUpdateDaemon.class.getName().replaceAll("\\.", "/");
	private static final String DAEMON_FOLDER = DAEMON_PATH.substring(0, DAEMON_PATH.lastIndexOf("/") + 1);
	private static final String DAEMON_NAME = DAEMON_PATH.substring(DAEMON_PATH.lastIndexOf("/") + 1);

	private static final String JRE_PATH = "jre";
	/**
	 * Backslashes because it is appended to a Windows absolute path, giving
	 * <TEMP_DIR>\jre\bin\java.exe.
	 */
	private static final String WINDOWS_JAVA_BIN = "\\bin\\java.exe";

	private static final String WINDOWS_UPDATER_FILE_NAME = "Product_Updater.exe";
	private static final String WINDOWS_PATH_INSTALL_LOG = "c:/install.log";
	private static final String CONFIG_PROPERTIES_FILE_NAME = "Product_Updater.properties";
	private static final String WINDOWS_MODE = "windows";

	/**
	 * InterruptedException passes through unchanged, and every other Throwable is wrapped in
	 * AutoUpdateServiceException.
	 */
	@Override
	public void upgrade(final File updaterFile) throws AutoUpdateServiceException, InterruptedException {

		try {
			// The same path is used on every call, so files from an earlier run stay until cleanup
			// runs; the properties file is still rewritten, since FileWriter truncates it.
			File tmpDir = new File(TEMP_DIR);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}

			Properties config = new Properties();
			config.put(UpdaterService.CONFIG_OS_TYPE_KEY, WINDOWS_MODE);
			config.put(UpdaterService.CONFIG_EC2_FLAG_KEY, isRunningOnEc2Instance());
			config.put(UpdaterService.CONFIG_SVC_PATH_KEY, new File("").getAbsolutePath());
			config.put(UpdaterService.CONFIG_SVC_PORT_KEY, userdataSettingsService.getValue("webui.port"));

			File configFile = new File(tmpDir, CONFIG_PROPERTIES_FILE_NAME);
			if (!configFile.exists()) {
				configFile.createNewFile();
			}

			try (FileWriter fw = new FileWriter(configFile)) {
				config.store(fw, "Updater properties");
			}

			File updaterTargetFile = new File(tmpDir, WINDOWS_UPDATER_FILE_NAME);
			FileUtils.copyFile(updaterFile, updaterTargetFile);

			// Reuses the Linux constant for the javax/xml/bind/ folder, so both platforms stage
			// the same JAXB classes.
			for (String folder : new String[] {DAEMON_FOLDER, LinuxUpdaterServiceImpl.DATATYPE_CONVERTER_FOLDER}) {
				Resource[] resources = this.resourceResolver.getResources("classpath*:" + folder + "*.class");
				for (Resource resource : resources) {
					try (InputStream stream = resource.getInputStream()) {
						// Class files keep their package folders, which lets tmpDir act as the
						// classpath root in the java command below.
						File cpFile = new File(tmpDir, folder + resource.getFilename());
						FileUtils.copyInputStreamToFile(stream, cpFile);
					}
				}
			}

			File jreFolder = new File(JRE_PATH);
			File jreFolderTemp = new File(tmpDir, JRE_PATH);
			// The whole old copy is removed first so that files from a previous jre copy cannot
			// linger beside the new one.
			if (jreFolderTemp.exists()) {
				FileUtils.deleteDirectory(jreFolderTemp);
			}
			FileUtils.copyDirectory(jreFolder, jreFolderTemp);

			String javawFilePath = jreFolderTemp.getAbsolutePath() + WINDOWS_JAVA_BIN;
			// The daemon's fully qualified class name is the main class; the call blocks until
			// that JVM exits, and a nonzero exit code raises AutoUpdateServiceException.
			executeCmd("\"" + javawFilePath + "\"", "-cp", "\"" + tmpDir.getAbsolutePath() + "\"", ProductUpdateDaemon.class.getName());
		} catch (InterruptedException ie) {
			throw ie;
		} catch (Throwable t) {
			throw new AutoUpdateServiceException(t);
		}
	}

	/**
	 * deleteQuietly swallows any failure, so nothing is logged here, unlike the Linux variant.
	 */
	@Override
	public void cleanup() {
		File tmpDir = new File(TEMP_DIR);
		if (tmpDir.exists()) {
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	/**
	 * Copies the fixed c:/install.log into logs/0 under the working directory; any IOException is
	 * only logged.
	 */
	@Override
	public void dumpLog() {
		try {
			File logFile = new File(WINDOWS_PATH_INSTALL_LOG);
			File dumpFile = new File("logs/0/install-dump.log");
			FileUtils.copyFile(logFile, dumpFile);
		} catch (IOException e) {
			alerter.error(e);
		}
	}

	/**
	 * Stderr is merged into stdout and read to the end before waitFor, so the child cannot block
	 * on a full pipe, and that output becomes the exception message on a nonzero exit.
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
	 * Collects the whole stream using the platform default charset, adding the system line
	 * separator after each line.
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
	 * Yields the text true when an EC2 instance id is available, otherwise false.
	 */
	private String isRunningOnEc2Instance() {
		return Boolean.toString(this.configurationInfoService.getLocalEc2InstanceId() != null);
	}
}
