/*
 * An Active Directory object with its description and kind; equals, hashCode and toString include
 * the inherited identifier and name.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An Active Directory object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class MsAdItem extends ApplicationItem {

	private String description;

	private TYPE type;

	private String typeText;

	/**
	 * Set independently of type; nothing here derives one from the other.
	 */
	private boolean container;

	public enum TYPE {
		DOMAIN, ORGANIZATIONAL_UNIT, CONTAINER, USER, GROUP, COMPUTER, CONTACT, OTHER
	}
}
