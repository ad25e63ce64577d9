/*
 * Holds the details of a contact as a Lombok data class with chained setters; the Contact
 * constructor sets only name and, when the listing entry carries details, notes, so the other
 * fields stay null on that path.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of a contact.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ContactExtendedInfo extends ApplicationItemExtendedInfo {

	private String name;

	private String firstName;

	private String middleName;

	private String lastName;

	private String suffix;

	private String title;

	private String nickname;

	private String yomiName;

	private String yomiCompany;

	private String company;

	private String position;

	private String manager;

	private String assistant;

	private String significantOther;

	private String website;

	private String im;

	private String homePhone;

	private String businessAddress;

	private String notes;

	private String description;

	private String other;

	/**
	 * Joda DateTime values; null when the contact has no such date.
	 */
	private DateTime birthday;

	private DateTime anniversary;

	/**
	 * Raw image bytes, not text.
	 */
	private byte[] photo;

	/**
	 * Each entry pairs a type with a value; phones and webSites use the same shape.
	 */
	private List<ContactProperty> addresses;

	private List<ContactProperty> phones;

	private List<ContactProperty> webSites;
}
