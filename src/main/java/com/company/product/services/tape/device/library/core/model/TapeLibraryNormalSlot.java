/*
 * Slot subtype stored with discriminator 0, matching NORMAL_SLOT_TYPE_VALUE.
 */
package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("0")
public class TapeLibraryNormalSlot extends TapeLibrarySlot {
}
