/*
 * Adds an id and a session uuid to the inherited creation fields, with chained setters.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateTenantRequest extends CreateTenantRequest
{
    private Long id;
    private String sessionUuid;
}
