package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A transporter's kind, whether it is usable, and what it can do.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TransporterInfoDto {

	private ApiConstants.TRANSPORTER_HOST_TYPE type;
	private boolean valid;
	private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps;
}
