package com.company.product.services.util.expert.localization.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What is stored about a localization module (as JSON beside its files, and in exported
 * bundles): its identifier, locale and names, authorship, dates, the product version it was made
 * for, and whether it can be edited.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LocalizationModuleMetadata {

	private String identifier;
	private String locale;
	private String displayName;
	private String name;
	private String description;
	private String copyright;
	private DateTime added;
	private DateTime updated;
	private String productVersion;
	private boolean canEdit = true;
	private boolean builtin;
	private int order;
}
