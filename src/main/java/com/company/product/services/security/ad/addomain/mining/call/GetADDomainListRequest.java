/*
 * Request bean that adds one string field, all, to the inherited user-and-role request, with
 * chained setters.
 */
package com.company.product.services.security.ad.addomain.mining.call;

import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetADDomainListRequest extends AbstractUserAndRoleRequest {
    private String all;
}
