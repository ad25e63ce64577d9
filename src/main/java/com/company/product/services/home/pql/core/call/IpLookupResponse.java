package com.company.product.services.home.pql.core.call;

import lombok.Data;

/**
 * The answer of the IP lookup service: where this installation's public address is.
 */
@Data
public class IpLookupResponse {

    private String ip;
    private String countryCode;
    private String country;
}
