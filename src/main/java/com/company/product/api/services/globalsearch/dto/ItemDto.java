package com.company.product.api.services.globalsearch.dto;


import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An item the global search found: its vid (type and id), name, type and sub type, hypervisor type and category, with what its category adds (specificInfo).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ItemDto {

    private Long id;
    private String vid;
    private String name;
    private String category;
    private String type;
    private String subType;
    private String hvType;
    private String uuid;
    private Object specificInfo;
}
