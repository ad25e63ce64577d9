package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The product instance: its version details and operating system.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ProductInstanceInfoDto {

	private ProductVersionResponseDto version;
	private ApplicationOsDto os;
}
