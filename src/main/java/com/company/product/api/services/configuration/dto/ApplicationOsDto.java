package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The operating system the product runs on.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationOsDto {

	private boolean windows;
	private boolean linux;
}
