package com.company.product.api.services.tape.device.dto;

import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The tape hardware a transporter sees, to pick from when a device is added: standalone drives,
 * and library changers with the drives they serve.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PhysicalTapeDevicesDto {

	private List<PhysicalTapeStandaloneDriveInfoDto> drives = new ArrayList<>();

	private List<PhysicalTapeLibraryChangerInfoDto> libraries = new ArrayList<>();
}
