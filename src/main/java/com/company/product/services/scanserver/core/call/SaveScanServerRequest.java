/*
 * Request data for saving a scan server: id, name, platform, host, credential and load factor, set
 * through chained setters.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 保存ScanServer
 *
 */
@Setter
@Getter
@Accessors(chain = true)
public class SaveScanServerRequest {
    /**
     * Boxed, so it stays null until set.
     */
    private Long id;
    private String name;
    private CommonConstants.PLATFORM platform;
    private String host;
    private CredentialDto credential;
    private Integer loadFactor;
}
