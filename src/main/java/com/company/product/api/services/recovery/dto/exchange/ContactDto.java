/*
 * Adds three contact columns, the mail address and the business and cell phone, to the common item
 * fields for listing a contact. The constructor sets only these three; the inherited fields are
 * set afterwards through the inherited setters.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Exchange contact as the console lists it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ContactDto extends RecoverableItemDto {

    private String emailAddress;
    private String businessPhone;
    private String cellPhone;

    public ContactDto(String emailAddress, String businessPhone, String cellPhone) {
        this.emailAddress = emailAddress;
        this.businessPhone = businessPhone;
        this.cellPhone = cellPhone;
    }
}
