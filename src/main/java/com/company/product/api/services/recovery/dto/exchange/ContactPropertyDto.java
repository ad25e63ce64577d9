package com.company.product.api.services.recovery.dto.exchange;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One phone number, web site or address of an Exchange contact.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ContactPropertyDto {

    private String type;
    private String value;

    public ContactPropertyDto(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
