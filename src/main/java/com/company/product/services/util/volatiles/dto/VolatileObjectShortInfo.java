/*
 * Holds an object id with when it was added and first failed; Lombok setters return this for
 * chaining.
 */
package com.company.product.services.util.volatiles.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class VolatileObjectShortInfo {
	private String objectId;
	private DateTime added;
	private DateTime firstFailure;
}
