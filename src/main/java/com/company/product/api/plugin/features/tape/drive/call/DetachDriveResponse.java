package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.call.TapeResponse;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a drive detach.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DetachDriveResponse extends TapeResponse {
}
