/*
 * Extended info for an Active Directory object, carried as an OlrExtendedInfoDto subtype whose
 * only own data is the property list.
 */
package com.company.product.api.services.recovery.dto.msad;

import java.util.List;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The properties of an Active Directory object.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ItemExtendedInfoDto extends OlrExtendedInfoDto {

    /**
     * The constructor stores the caller's list, not a copy, so later edits to that list show here.
     */
    private List<PropertyDto> properties;

    public ItemExtendedInfoDto(List<PropertyDto> properties) {
        this.properties = properties;
    }
}
