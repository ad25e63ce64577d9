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
}
