/*
 * Fixed holder of one AD domain's connection details: id, name, preferred controller, credentials
 * and the LDAPS flag. They are set only through the constructor and read through Lombok getters.
 */
package com.company.product.services.security.ad.addomain.core.call;

import com.company.product.services.i18n.RenderingUtils;

import lombok.Getter;

@Getter
public class AdDomainConnectionInfo {
    private final Long domainId;
    private final String domainName;
    private final String preferredDc;
    private final String username;
    private final String password;
    private final boolean useLdaps;

    public AdDomainConnectionInfo(Long domainId, String domainName, String preferredDc, String username, String password, boolean useLdaps) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.preferredDc = preferredDc;
        this.username = username;
        this.password = password;
        this.useLdaps = useLdaps;
    }

    /**
     * Used for logging. domainId is left out, and the password is run through RenderingUtils
     * instead of being appended directly like the other fields.
     */
    @Override
    public String toString() {
        return "AdDomainConnectionInfo{" +
                "\ndomainName='" + domainName + '\'' +
                ",\n preferredDc='" + preferredDc + '\'' +
                ",\n username='" + username + '\'' +
                ",\n password='" + RenderingUtils.obfuscate(password) + '\'' +
                ",\n useLdaps='" + useLdaps + '\'' +
                '}';
    }
}
