/*
 * Collects settings for preparing an installer download, and Lombok derives equals, hashCode and
 * toString from all six fields.
 */
package com.company.product.services.transporter.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PrepareActiveDirectConnectInstallerForDownloadRequest {
    private String enable;
    private String ipAddress;
    private int port;
    private boolean windowsOs;
    private String activeDcAppPassword;
    /**
     * Boxed, so it can stay null, unlike the primitive port, which defaults to 0.
     */
    private Long userId;
}
