/*
 * Stores licensing state (time worked, license id, install date and restore counter) in one fixed
 * node of the system-wide Java Preferences tree, and reads it back as a HiveLicensingState. At
 * startup init writes a version number into that node, and load and save then use the same node
 * through getRootNode. Any failure is passed to the alerter instead of being thrown, so load
 * returns null and save silently keeps the old values.
 */
package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import java.util.prefs.Preferences;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SystemDataHiveImpl implements SystemDataHive {

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    private static final int VERSION = 1;

    @PostConstruct
    private void init() {
        try {
            Preferences node = getRootNode();
            // The version is rewritten on every startup, replacing whatever value the node held
            // before.
            node.putInt("version", VERSION);

            // Flushing from the system root pushes the version write to the backing store.
            Preferences root = Preferences.systemRoot();
            root.flush();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public HiveLicensingState load() {
        try {
            Preferences node = getRootNode();
            String id = node.get("installDate", "");
            // An absent key and the empty string that save writes for "no license" both come back
            // as a null install date.
            DateTime installDate = id.isEmpty() ? null : DateTime.parse(id);
            // Keys never saved fall back to 0 time worked, an empty license id and a restore
            // counter of -1.
            return new HiveLicensingState(node.getLong("timeWorked", 0), node.get("licenseUuid", ""), installDate, node.getInt("restoreCounter", -1));
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public void save(LicensingState state) {
        try {
            Preferences node = getRootNode();
            // A null time worked is saved as 0.
            node.putLong("timeWorked", state.getTimeWorkedMillis() != null ? state.getTimeWorkedMillis() : 0);
            // Without an installed license, both the license id and the install date are saved as
            // empty strings, which load turns back into a null date.
            node.put("licenseUuid", (state.hasLicenseInstalled() ? state.getLicense().getUuid() : ""));
            node.put("installDate", (state.hasLicenseInstalled() ? state.getLicenseInstallDate().toString() : ""));
            node.putInt("restoreCounter", state.getRestoreCounter());
            node.flush();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private Preferences getRootNode() {
        String guid = "8A9E9ED539CE76990139CE7699210000";
        return Preferences.systemRoot().node("/" + guid);
    }

}
