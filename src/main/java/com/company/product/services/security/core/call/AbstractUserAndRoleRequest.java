/*
 * Sorting, paging and numberUserFrom/numberUserTo bounds shared by list requests, with chainable
 * Lombok accessors; both bounds start at -1.
 */
package com.company.product.services.security.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AbstractUserAndRoleRequest
{
    private String sortColumnName;
    private boolean sortAsc;
    private int count;
    private int start;
    private long numberUserFrom = -1;
    private long numberUserTo = -1;
}
