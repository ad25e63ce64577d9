package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import java.util.Collection;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Slots of a library and which drives and slots hold a cartridge (index to cartridge barcode).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class GetLibraryInfoResponse extends TapeResponse {

	private Collection<PluginTapeLibrarySlot> slots;

	private Map<Integer, String> occupiedDrives;

	private Map<Integer, String> occupiedMailSlots;

	private Map<Integer, String> occupiedNormalSlots;
}
