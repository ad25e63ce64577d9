/*
 * Carries an array of domain ids and a disable flag. The Lombok setters return the request so
 * calls can chain.
 */
package com.company.product.services.security.ad.addomain.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DisableADDomainsRequest {
    private Long[] ids;
    private boolean disable;
}
