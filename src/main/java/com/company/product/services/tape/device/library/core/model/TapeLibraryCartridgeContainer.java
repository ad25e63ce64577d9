package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A drive or slot of a tape library, found by its index in the library.
 */
public interface TapeLibraryCartridgeContainer extends TapeCartridgeContainer {

	Integer getIndex();

	TapeLibrary getLibrary();

	TapeCartridge getInsertedCartridge();

	void setInsertedCartridge(TapeCartridge insertedCartridge);
}
