package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A contact.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Contact extends ExchangeItem {

	private String emailAddress;

	private String businessPhone;

	private String cellPhone;

	private ContactExtendedInfo info;

	/**
	 * A contact of a listing.
	 */
	public Contact(final CommonExchangeMapping mapping) {
		this(mapping, false);
	}

	/**
	 * A contact of a listing; {@code mailbox}: the entry is a mailbox shown as a contact (its
	 * address book entry), which cannot be selected for recovery itself.
	 */
	public Contact(final CommonExchangeMapping mapping, final boolean mailbox) {
		super(mapping);
		this.emailAddress = mapping.getEmailAddress();
		this.businessPhone = mapping.getBusinessPhone();
		this.cellPhone = mapping.getCellPhone();
		setDisabledSelection(mailbox);
		final CommonExchangeExtendedInfoMapping details = mapping.getInfo();
		this.info = new ContactExtendedInfo()
				.setName(mapping.getName());
		if (details != null) {
			this.info.setNotes(details.getNotes());
		}
	}
}
