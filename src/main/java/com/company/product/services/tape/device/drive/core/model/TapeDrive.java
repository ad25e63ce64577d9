package com.company.product.services.tape.device.drive.core.model;

import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Drive is place, where tape is placed, and operations with tape is done.
 */
@Entity
@DiscriminatorValue("0")
public class TapeDrive extends TapeDevice implements Drive {
}
