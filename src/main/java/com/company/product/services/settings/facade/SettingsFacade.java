/*
 * Exposes regular settings remotely, guarded by the manage-settings permission, and resolves keys
 * against the default settings map. Every read first passes checkAccess for R, and every write
 * passes checkAccess for W and then the setting's write rule before SettingsService is called. One
 * special key is always read through getMasterValue instead. Every failure, checked or not, comes
 * back wrapped in SettingsManagementException.
 */
package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.api.services.settings.SettingsManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SettingsManagement.class)
public class SettingsFacade extends AbstractSettingsFacade implements SettingsManagement {
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public String getValue(String key) throws SettingsManagementException {
        try {
            // This check runs before the key test, so the special key also needs read access.
            checkAccess(key, SettingMetadata.ACCESS.R);

            if ("system.o365.mailbox.api.mode".equals(key)) {
                // This key is looked up inside a closure run through runAsMaster rather than
                // directly in the caller's context.
                return getMasterValue(key);
            } else {
                return settingsService.getValue(key);
            }
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public List<String> getValues(String... keys) throws SettingsManagementException {
        try {
            for (String key : keys) {
                // All keys are checked before the fetch, so one unknown or unreadable key aborts
                // the whole batch.
                checkAccess(key, SettingMetadata.ACCESS.R);
            }

            // The copy makes the list mutable for set; position i must match keys[i] so the
            // replacement hits the right entry.
            List<String> values = new ArrayList<>(settingsService.getValues(keys));
            for (int i = 0; i < keys.length; i++) {
                if ("system.o365.mailbox.api.mode".equals(keys[i])) values.set(i, getMasterValue(keys[i]));
            }
            return values;
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    private String getMasterValue(final String key) throws Exception {
        // The one-element array lets the anonymous closure, which may only capture effectively
        // final locals, hand back the value read in execute.
        final String[] value = new String[1];
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                value[0] = settingsService.getValue(key);
            }
        }.runAsMaster();

        return value[0];
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void setValue(String key, String value) throws SettingsManagementException {
        try {
            ValidationUtils.assertNotNull(key, "common.error.empty.value", "key");

            checkAccess(key, SettingMetadata.ACCESS.W);
            // Access is checked first because checkWriteRules lets unknown keys through, while
            // checkAccess rejects them.
            checkWriteRules(key, value);

            settingsService.setValue(key, value);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void setValues(String... keyValuePairs) throws SettingsManagementException {
        try {
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                String key = keyValuePairs[i];
                checkAccess(key, SettingMetadata.ACCESS.W);
                // Pairs are read as a key followed by its value, and an odd-length array passes
                // null for the last key. All pairs are validated before the single setValues call,
                // so one rejected pair stops every write.
                checkWriteRules(key, i + 1 < keyValuePairs.length ? keyValuePairs[i + 1] : null);
            }

            settingsService.setValues(keyValuePairs);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    protected SettingMetadata getSettingMetadata(String key) {
        // Keys not in the default map yield null, which checkAccess turns into the no-setting
        // error.
        return SettingsConstants.defaultSettingsMap.get(key);
    }
}
