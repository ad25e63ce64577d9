/*
 * A recoverable item that adds an Active Directory description and type text; its name lives in
 * RecoverableItemDto.
 */
package com.company.product.api.services.recovery.dto.msad;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Active Directory object of a recovery session.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class MsAdItemDto extends RecoverableItemDto {

    private String description;
    private String typeText;

    public MsAdItemDto(String name, String description, String typeText) {
        // name is not a field of this class, so it is set through the inherited setter.
        setName(name);
        this.description = description;
        this.typeText = typeText;
    }
}
