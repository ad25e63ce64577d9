package com.company.product.api.plugin.features.olr.exchange.model;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An item of an Exchange mailbox database.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public abstract class ExchangeItem extends ApplicationItem {

	private String parentFolderPath;

	private Long size;

	private boolean disabledSelection;

	/**
	 * The name, identifier, parent folder and size of a listing entry.
	 */
	protected ExchangeItem(final CommonExchangeMapping mapping) {
		setIdentifier(mapping.getIdentifier() != null ? mapping.getIdentifier() : mapping.getPath());
		setName(mapping.getName());
		this.parentFolderPath = mapping.getParentFolderPath();
		this.size = mapping.getSize();
	}

	/**
	 * A time of a listing entry (milliseconds since the epoch); null stays null.
	 */
	protected static DateTime toDateTime(final Long millis) {
		return millis == null ? null : new DateTime(millis, DateTimeZone.UTC);
	}

	/**
	 * A text body of a listing entry as bytes (UTF-8); null stays null.
	 */
	protected static byte[] toBytes(final String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}
}
