/*
 * A team, channel or folder of Microsoft Teams; the single type field tells which, next to the
 * inherited identifier and name.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A team, channel or folder of Microsoft Teams.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class TeamItem extends ApplicationItem {

	private TYPE type;

	public enum TYPE {
		TEAM, CHANNEL, FOLDER
	}
}
