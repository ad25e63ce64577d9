/*
 * Holds the full card of one contact, from names and dates to phones, web sites, addresses and a
 * photo. The eight-argument constructor sets only position, company, website, im, homePhone,
 * businessAddress, notes and photo. Every other field stays null until its setter is called, so a
 * caller filling names, phones or addresses must chain setters after it.
 */
package com.company.product.api.services.recovery.dto.exchange;

import org.joda.time.DateTime;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The card of an Exchange contact.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ContactExtendedInfoDto extends OlrExtendedInfoDto {

    private String name;
    /**
     * Phones, web sites and addresses are arrays of type and value pairs, apart from the
     * single-value website, homePhone and businessAddress fields.
     */
    private ContactPropertyDto[] phones;
    private ContactPropertyDto[] webSites;
    private ContactPropertyDto[] addresses;
    private String significantOther;
    private String yomiCompany;
    private String yomiName;
    private String nickname;
    private String other;
    private DateTime birthday;
    private DateTime anniversary;
    private String firstName;
    private String lastName;
    private String middleName;
    private String suffix;
    private String title;
    private String manager;
    private String assistant;
    private String description;
    private String position;
    private String company;
    private String website;
    private String im;
    private String homePhone;
    private String businessAddress;
    private String notes;
    private byte[] photo;

    public ContactExtendedInfoDto(String position, String company, String website, String im, String homePhone, String businessAddress, String notes, byte[] photo) {
        this.position = position;
        this.company = company;
        this.website = website;
        this.im = im;
        this.homePhone = homePhone;
        this.businessAddress = businessAddress;
        this.notes = notes;
        this.photo = photo;
    }
}
