package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * A place a tape cartridge can be in: a standalone drive, or a drive or slot of a library.
 */
public interface TapeCartridgeContainer extends Identifiable {
}
