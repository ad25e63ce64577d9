package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A database, mailbox or folder of an Exchange database.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Folder extends ExchangeItem {

	private String uuid;

	private TYPE type;

	private int flags;

	private String wellKnownName;

	public enum TYPE {
		DATABASE, USER_MAILBOX, OTHER_MAILBOX, FOLDER
	}

	/**
	 * A folder (or mailbox, or database) of a listing.
	 */
	public Folder(final CommonExchangeMapping mapping) {
		super(mapping);
		this.uuid = mapping.getUuid() != null ? mapping.getUuid() : mapping.getIdentifier();
		this.type = mapping.getFolderType() == null ? TYPE.FOLDER : mapping.getFolderType();
		this.flags = mapping.getFlags();
		this.wellKnownName = mapping.getWellKnownName();
	}
}
