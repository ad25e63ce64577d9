/*
 * Request to save a domain: connection details, the integrated groups as one string, a refresh
 * interval in minutes, flags and the current domain name. The Lombok setters return the request
 * for chaining.
 */
package com.company.product.services.security.ad.addomain.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveDomainRequest {
    private AdDomainConnectionInfo connectInfo;
    private String integratedGroups;
    private int refreshInMinutes;
    private boolean changeExistingPreferredDc;
    private boolean useLdaps;
    private String currentDomainName;

    /**
     * The label reads "SaveADDomainRequest". connectInfo is rendered by its own toString, so the
     * password there is shown in whatever form that method produces.
     */
    @Override
    public String toString() {
        return "SaveADDomainRequest{" +
                "\nconnectInfo=" + connectInfo +
                ",\n integratedGroups='" + integratedGroups + '\'' +
                ",\n refreshInMinutes=" + refreshInMinutes +
                ",\n changeExistingPreferredDc=" + changeExistingPreferredDc +
                ",\n useLdaps=" + useLdaps +
                ",\n currentDomainName=" + currentDomainName +
                '}';
    }
}
