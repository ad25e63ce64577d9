/*
 * Holds one recipient as three plain strings with no checks; Lombok adds getters, setters that
 * return this for chaining, a no-argument constructor and toString.
 */
package com.company.product.api.services.recovery.dto.exchange;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A recipient of an Exchange mail or meeting.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class RecipientInfoDto {

    private String name;
    private String address;
    private String type;

    public RecipientInfoDto(String name, String address, String type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }
}
