/*
 * Holds one timezone's data; Lombok generates accessors and chained setters.
 */
package com.company.product.services.i18n.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TimezoneInfo {

	private Integer id;
	private String value;
	private String name;
	/**
	 * Primitive, so it defaults to 0 and is never null, unlike the Integer id.
	 */
	private float rawOffset;
	private boolean use;
	private boolean checkHemisphere;
	private String hemisphere;

}
