package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a tape library from the values entered by the user.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateTapeLibraryRequest extends SaveTapeDeviceRequest {

    /**
     * The changer of the library as found on the transporter, with the drives it serves.
     */
    private PhysicalTapeLibraryChangerInfoDto changer;
}
