/*
 * Describes where to look for a transporter key: host type, target operating system, address,
 * login credentials, SSH port and an optional proxy transporter host. All of these are set through
 * chainable setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter
@Getter
@NoArgsConstructor
public class DetectTransporterKeyOnHostRequest {
    private TransporterHost.TYPE type;
    private TARGET_OS targetOs;
    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * This is a boxed Integer, so it stays null until it is set.
     */
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;

    public enum TARGET_OS {
        WINDOWS,
        LINUX
    }
}
