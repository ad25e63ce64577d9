/*
 * Mutable bean that gathers the file, address, port, password, fingerprint and tenant for a
 * package. Lombok generates its chainable setters, getters, equals, hashCode and toString.
 */
package com.company.product.services.transporter.core.call;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateActiveDirectConnectTransporterPackageRequest {
    private File file;
    private String ipAddress;
    private int port;
    private String activeDcAppPassword;
    private String fingerprint;
    private String tenantUuid;
}
