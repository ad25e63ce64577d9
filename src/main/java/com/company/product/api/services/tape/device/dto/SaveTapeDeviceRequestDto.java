package com.company.product.api.services.tape.device.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A tape device to add (no id) or edit: the hardware picked on the transporter and the settings.
 * A library carries its changer and drives; a standalone drive its path and identity.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SaveTapeDeviceRequestDto {

	private Long id;
	private ApiConstants.TAPE_DEVICE_TYPE type;
	private String name;
	private String uuid;
	private String path;
	private String deviceName;
	private Long transporterId;
	private ApiConstants.TAPE_COMPRESSION compression;
	private int blockSize;
	private Long locationId;
	private Long mediaPoolId;
	private Long offlineLocationId;
	private PhysicalTapeLibraryChangerInfoDto changer;
}
