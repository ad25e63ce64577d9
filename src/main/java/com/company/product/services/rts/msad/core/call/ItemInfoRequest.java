package com.company.product.services.rts.msad.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The properties of one Active Directory object of a session, by its path in the listing.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ItemInfoRequest {

    private String sessionUuid;
    private String path;
}
