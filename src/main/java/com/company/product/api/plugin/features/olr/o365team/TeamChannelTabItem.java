/*
 * A Teams channel tab: its tab type and url as plain strings, plus the inherited identifier and
 * name used by equals and toString.
 */
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A tab of a Teams channel.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class TeamChannelTabItem extends ApplicationItem {

	private String tabType;

	private String url;
}
