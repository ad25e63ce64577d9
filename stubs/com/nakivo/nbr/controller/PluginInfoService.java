// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine and the savepoint processing call.
package com.nakivo.nbr.controller;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log of the controller library's components, written to the server log under the component's name.
 */
public final class PluginInfoService {

    public enum Component {
        REALTIME_REPLICATION,
        VMWARE,
        TRANSPORTER
    }

    private static final PluginInfoService INSTANCE = new PluginInfoService();

    private PluginInfoService() {
    }

    public static PluginInfoService getService() {
        return INSTANCE;
    }

    private static Logger logger(Component component) {
        return LogManager.getLogger("controller." + component.name().toLowerCase());
    }

    public void debug(Component component, String message) {
        logger(component).debug(message);
    }

    public void info(Component component, String message) {
        logger(component).info(message);
    }

    public void warn(Component component, String message) {
        logger(component).warn(message);
    }

    /**
     * Writes the backup encryption info into a recovery point's metadata (a JSON object) under
     * "backupEncryptionInfo", keeping its other fields, and returns the new JSON. Empty metadata
     * gives an object holding only the info.
     */
    public String updateRecoveryPointBackupEncryptionInfo(String metadata, BackupEncryptionInfo backupEncryptionInfo) {
        JsonObject object = new JsonObject();
        if (metadata != null && !metadata.isBlank()) {
            JsonElement parsed = JsonParser.parseString(metadata);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("The recovery point metadata is not a JSON object");
            }
            object = parsed.getAsJsonObject();
        }
        Gson gson = new Gson();
        if (backupEncryptionInfo == null) {
            object.remove("backupEncryptionInfo");
        } else {
            object.add("backupEncryptionInfo", gson.toJsonTree(backupEncryptionInfo));
        }
        return gson.toJson(object);
    }
}
