/*
 * Exposes expert settings remotely, guarded by the expert-settings permission, and resolves keys
 * against the expert defaults map. Batch reads check read access for every key before any value is
 * fetched, then replace the value of one special key with a read done through runAsMaster. Batch
 * writes check access and write rules for every pair before the whole array goes to the settings
 * service in one call. Any failure is wrapped in SettingsManagementException.
 */
package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.ExpertSettingsManagement;
import com.company.product.api.services.settings.SettingsManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingMetadata;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExpertSettingsManagement.class)
public class ExpertSettingsFacade extends AbstractSettingsFacade implements ExpertSettingsManagement {
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public String getValue(String key) throws SettingsManagementException {
        return null;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public List<String> getValues(String... keys) throws SettingsManagementException {
        try {
            for (String key : keys) {
                // Every key is checked before the fetch, so one unreadable key fails the whole
                // batch and no values are returned.
                checkAccess(key, SettingMetadata.ACCESS.R);
            }

            // Copied into an ArrayList so that set can replace entries; index i is taken to hold
            // the value for keys[i].
            List<String> values = new ArrayList<>(settingsService.getValues(keys));
            for (int i = 0; i < keys.length; i++) {
                if ("system.o365.mailbox.api.mode".equals(keys[i])) values.set(i, getMasterValue(keys[i]));
            }
            return values;
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    public void setValue(String key, String value) throws SettingsManagementException {
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void setValues(String... keyValuePairs) throws SettingsManagementException {
        try {
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                String key = keyValuePairs[i];
                checkAccess(key, SettingMetadata.ACCESS.W);
                // An odd-length array leaves the last key without a value, so its rule sees null;
                // for example, a, 1, b checks a with "1" and b with null.
                checkWriteRules(key, i + 1 < keyValuePairs.length ? keyValuePairs[i + 1] : null);
            }

            settingsService.setValues(keyValuePairs);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    private String getMasterValue(final String key) throws Exception {
        // The one-element array lets the anonymous closure, which may only capture effectively
        // final locals, hand back the value it reads.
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
    protected SettingMetadata getSettingMetadata(String key) {
        // Keys absent from the expert map yield null, which makes checkAccess throw.
        return SettingsConstants.defaultExpertSettingsMap.get(key);
    }
}
