/*
 * Holds one global-search hit: the columns every mining subquery selects, plus specificInfo, which
 * a miner may replace with a type-specific object.
 */
package com.company.product.services.globalsearch.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * GlobalDataItemDto
 */
@Getter
@Setter
@Accessors(chain = true)
public class GlobalDataItemDto {

    private long id;
    private String name;
    private String category;
    private String hvType;
    private String uuid;
    private String type;
    private String subType;

    private Object specificInfo;
}
