/*
 * A Teams channel message with its author and times; equals, hashCode and toString also cover the
 * inherited identifier and name.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A message of a Teams channel.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class TeamChatMessageItem extends ApplicationItem {

	private String author;

	/**
	 * Joda DateTime values; null when not set.
	 */
	private DateTime created;

	private DateTime modified;
}
