package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Attaches a stand-alone drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class AttachDriveRequest extends TapeRequest {
}
