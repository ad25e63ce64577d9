package com.company.product.services.settings.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.UserdataSettingsService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The userdata settings file ("userdata/settings.properties", relative to the working folder):
 * database connection settings and encryption key, web and transporter ports, the product mode
 * (production, multi-tenant) and a pending maintenance-mode configuration. setup() loads it
 * (creating the folder and file when missing) and must run before the first read; every write is
 * saved to the file at once (through a temporary file, so a crash never leaves half a file).
 */
@Service
public class UserdataSettingsServiceImpl implements UserdataSettingsService {

	public static final String USERDATA_FOLDER = "userdata";
	public static final String SETTINGS_FILE = USERDATA_FOLDER + "/settings.properties";

	public static final String PRODUCTION_MODE = "product.production.mode";
	public static final String MULTITENANT_MODE = "product.multitenant.mode";
	public static final String MAINTENANCE_MODE_CONFIG = "product.maintenance.mode.config";

	private static final Object LOCK = new Object();
	private static Properties properties;

	/**
	 * Loads the settings file, creating an empty one when it does not exist. Calling it again
	 * reloads the file.
	 */
	public static void setup() {
		synchronized (LOCK) {
			Properties loaded = new Properties();
			File file = new File(SETTINGS_FILE);
			try {
				if (file.isFile()) {
					try (InputStream in = Files.newInputStream(file.toPath())) {
						loaded.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
					}
				} else {
					File folder = file.getParentFile();
					if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
						throw new IOException("cannot create folder " + folder.getAbsolutePath());
					}
					properties = loaded;
					save();
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the settings file " + file.getAbsolutePath(), e);
			}
			properties = loaded;
		}
	}

	private static Properties properties() {
		synchronized (LOCK) {
			if (properties == null) {
				setup();
			}
			return properties;
		}
	}

	private static void save() throws IOException {
		File file = new File(SETTINGS_FILE);
		File folder = file.getAbsoluteFile().getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create folder " + folder);
		}
		File temp = new File(folder, file.getName() + ".tmp");
		try (OutputStream out = Files.newOutputStream(temp.toPath())) {
			java.io.Writer writer = new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8);
			properties.store(writer, "installation settings");
			writer.flush();
		}
		Files.move(temp.toPath(), file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Production mode uses the maker's plugin library; outside it the built-in emulators stand
	 * in. Off unless the settings file says "true".
	 */
	public static boolean isProductionMode() {
		return Boolean.parseBoolean(StringUtils.trim(properties().getProperty(PRODUCTION_MODE, "false")));
	}

	public static boolean isMultitenantMode() {
		return Boolean.parseBoolean(StringUtils.trim(properties().getProperty(MULTITENANT_MODE, "false")));
	}

	/**
	 * The maintenance-mode configuration left by an interrupted maintenance, or null.
	 */
	@N
	public static String getMaintenanceModeConfig() {
		String value = properties().getProperty(MAINTENANCE_MODE_CONFIG);
		return StringUtils.isBlank(value) ? null : value;
	}

	@Override
	@N
	public String getValue(String key) {
		return properties().getProperty(key);
	}

	@Override
	public void setValue(String key, @N String value) {
		synchronized (LOCK) {
			Properties p = properties();
			if (value == null) {
				p.remove(key);
			} else {
				p.setProperty(key, value);
			}
			try {
				save();
			} catch (IOException e) {
				throw new IllegalStateException("cannot write the settings file", e);
			}
		}
	}

	@Override
	@N
	public Integer getIntegerValue(String key, @N Integer defaultValue) {
		String value = getValue(key);
		try {
			return StringUtils.isBlank(value) ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	@N
	public Boolean getBooleanValue(String key, @N Boolean defaultValue) {
		String value = getValue(key);
		return StringUtils.isBlank(value) ? defaultValue : Boolean.valueOf(value.trim());
	}

	@Override
	public void removeSettings(String... keys) {
		synchronized (LOCK) {
			Properties p = properties();
			for (String key : keys) {
				p.remove(key);
			}
			try {
				save();
			} catch (IOException e) {
				throw new IllegalStateException("cannot write the settings file", e);
			}
		}
	}
}
