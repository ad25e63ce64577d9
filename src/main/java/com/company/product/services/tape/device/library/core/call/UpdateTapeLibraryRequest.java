package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Edits a tape library; the new values become desired values until the library is attached with them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateTapeLibraryRequest extends SaveTapeDeviceRequest {

    /**
     * The changer of the library as found on the transporter, with the drives it serves.
     */
    private PhysicalTapeLibraryChangerInfoDto changer;
}
