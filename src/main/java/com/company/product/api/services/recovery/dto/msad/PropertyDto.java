/*
 * One name and value pair, both text; ItemExtendedInfoDto groups these in a list.
 */
package com.company.product.api.services.recovery.dto.msad;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One property (attribute) of an Active Directory object.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class PropertyDto {

    private String name;
    /**
     * Kept as a string, whatever kind of value the attribute holds.
     */
    private String value;

    public PropertyDto(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
