/*
 * Slot subtype stored with discriminator 1, matching MAIL_SLOT_TYPE_VALUE.
 */
package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("1")
public class TapeLibraryMailSlot extends TapeLibrarySlot {
}
