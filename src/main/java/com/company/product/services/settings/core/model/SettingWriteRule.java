/*
 * Callback a setting can carry to validate a key's new value, throwing to reject it.
 */
package com.company.product.services.settings.core.model;

import com.company.product.services.settings.core.SettingServiceException;

@FunctionalInterface
public interface SettingWriteRule {
    void check(String key, String value) throws SettingServiceException;
}
