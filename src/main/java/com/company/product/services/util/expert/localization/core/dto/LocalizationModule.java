package com.company.product.services.util.expert.localization.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A localization module as listed: its metadata plus what the user may do with it and whether it
 * is the product's default.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LocalizationModule {

	private String identifier;
	private String locale;
	private String displayName;
	private String name;
	private String description;
	private String copyright;
	private String version;
	private boolean canDelete;
	private boolean canEdit;
	private boolean builtin;
	private boolean defaultModule;
	private int order;
	private DateTime added;
	private DateTime updated;
}
