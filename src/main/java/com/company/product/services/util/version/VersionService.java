/*
 * Supplies product version metadata and update-tracking state, all held in static fields. Class
 * initialization loads a JSON list of build ranges from the classpath and reads the previous
 * product version from a userdata file. The file's modification time becomes the update date.
 * getProductVersion parses a line-based classpath resource once and caches the result.
 * setProductUpdated records an update in memory and writes the previous version back to the same
 * file, so the next class load picks it up.
 */
package com.company.product.services.util.version;

import com.company.product.dto.BuildRange;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

public class VersionService {

    /**
     * volatile so the double-checked locking in getProductVersion only lets other threads see a
     * fully constructed instance.
     */
    private static volatile ProductVersion productVersion;
    /**
     * Stays null when the resource is absent or fails to parse; canImportConfigurationFromVersion
     * then allows every build.
     */
    private static List<BuildRange> noUpdateVersions;
    /**
     * Starts false on every class load; only the previous version and the date are restored from
     * the file, not this flag.
     */
    private static volatile boolean productUpdated = false;
    private static String previousProductVersion;
    private static DateTime productUpdatedDate;
    /**
     * Serializes reads and writes of the previous-version file.
     */
    private static final Object LOCK = new Object();
    static {
        // Each loader catches its own errors, so a bad resource or file cannot make class
        // initialization fail.
        readNoUpdateVersions();
        readPreviousProductVersion();
    }

    private static void readNoUpdateVersions() {
        try {
            URL url = Thread.currentThread().getContextClassLoader().getResource("config/no-update-versions.json");
            if (url == null) return;
            var rawNoUpdateVersions = IOUtils.toString(url, StandardCharsets.UTF_8);
            noUpdateVersions = SerializationUtils.getSharedGsonInstance().fromJson(rawNoUpdateVersions, (new TypeToken<ArrayList<BuildRange>>() {}).getType());
        } catch (Throwable t) {
            // Catching Throwable also covers JSON parse errors; the list stays null.
            t.printStackTrace();
        }

    }

    public static ProductVersion getProductVersion() {
        if (productVersion == null) {
            synchronized (VersionService.class) {
                if (productVersion == null) {
                    try {
                        readVersion();
                    } catch (VersionServiceException e) {
                        e.printStackTrace();
                        // Returns a default instance without caching it, so productVersion stays
                        // null and the next call retries the read.
                        return new ProductVersion();
                    }
                }
            }
        }
        return productVersion;
    }

    public static boolean isMultitenantMode() {
        return UserdataSettingsServiceImpl.isMultitenantMode();
    }

    public static boolean isProductionMode() {
        return UserdataSettingsServiceImpl.isProductionMode();
    }
    
	public static boolean isProductUpdated() {
		return productUpdated;
	}

	public static String getPreviousProductVersion() {
		return previousProductVersion;
	}

	public static DateTime getProductUpdatedDate() {
		return productUpdatedDate;
	}
	

	private static void readPreviousProductVersion() {
		synchronized (LOCK) {
			try {
				// A relative path, resolved against the process working directory.
				File file = new File(getPreviousProductVersionFilePath());
				if (file.exists()) {
					previousProductVersion= FileUtils.readFileToString(file, StandardCharsets.UTF_8);
					// The file is written by savePreviousProductVersion, so its modification time
					// stands for when the update was recorded.
					productUpdatedDate = new DateTime(file.lastModified());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private static String getPreviousProductVersionFilePath() {
		return "userdata/version_previous";
	}	
	private static void savePreviousProductVersion(String previousProductVersion){
		synchronized (LOCK) {
			try {
				FileUtils.writeStringToFile(new File(getPreviousProductVersionFilePath()), previousProductVersion, StandardCharsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Memory is updated before the write; if the write fails, the error is only printed, and the
	 * in-memory values still hold until restart.
	 */
	public static void setProductUpdated(boolean productUpdated, String previousVersion) {
		VersionService.productUpdated = productUpdated;
		previousProductVersion = previousVersion;
		productUpdatedDate = new DateTime();
		savePreviousProductVersion(previousVersion);
	}	

    private static void readVersion() throws VersionServiceException {
        try {
        	URL url = Thread.currentThread().getContextClassLoader().getResource("config/version");
            if (url == null) {
                throw new Exception("the version file does not exist in the jar");
            }

            byte[] result = Utils.readFile(url.openStream());

            String[] strings = new String(result, StandardCharsets.UTF_8).split("\\n");
            productVersion = new ProductVersion(strings[0], strings[1], strings[2], strings[3] + "." + strings[4]
                    , strings[3], strings[4], strings[5], strings[6], strings[7], strings[8],
                    strings[9], strings[10], strings[11], strings[12], strings[13],
                    strings[14], strings[15], strings[16], Long.valueOf(strings[17]), Long.valueOf(strings[18]),
                    strings[19], strings[20], strings[21], strings[22], strings[23], strings[24]);
        } catch (Exception e) {
            throw new VersionServiceException(e);
        }

    }

    public static boolean canImportConfigurationFromVersion(int buildNumber) {
        if( noUpdateVersions == null) return true;

        // Both bounds are inclusive: a range from 100 to 120 blocks builds 100 and 120 but allows
        // 121.
        for (BuildRange buildRange : noUpdateVersions) {
            if( buildNumber >= buildRange.getFrom() &&
                    buildNumber <= buildRange.getTo()){
                return false;
            }
        }

        return true;
    }
}
