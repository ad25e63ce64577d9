/*
 * Holds the access checks shared by the settings facades. Subclasses supply the metadata lookup,
 * and the facades call checkAccess and then checkWriteRules before touching stored values.
 */
package com.company.product.services.settings.facade;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.settings.core.model.SettingWriteRule;

public abstract class AbstractSettingsFacade {
    /**
     * Throws when the key has no metadata or when its access level does not cover the requested
     * one; for example, a setting with W passes a W request but fails an R request.
     */
    protected void checkAccess(String key, SettingMetadata.ACCESS accessType) throws SettingServiceException {
        SettingMetadata setting = getSettingMetadata(key);
        if (setting == null) {
            throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
        }

        switch (accessType) {
            case NONE:
                // A NONE request is always refused, whatever the setting allows.
                throw new SettingServiceException(Lang.get("services.setting.no.access", key));
            case R:
                if (!setting.canRead()) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
            case W:
                if (!setting.canWrite()) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
            case RW:
                // RW needs the setting itself to be RW; a setting with only R or only W is
                // refused.
                if (!setting.getRemoteAccess().equals(accessType)) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
        }
    }

    protected abstract SettingMetadata getSettingMetadata(String key);

    protected void checkWriteRules(String key, String value) throws SettingServiceException {
        SettingMetadata setting = getSettingMetadata(key);
        if (setting == null) {
            // An unknown key passes silently here, so callers run checkAccess first, which throws
            // for it.
            return;
        }

        SettingWriteRule rule = setting.getWriteRule();
        if (rule != null) {
            rule.check(key, value);
        }
    }
}
