package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Attaches a tape library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class AttachLibraryRequest extends TapeRequest {
}
