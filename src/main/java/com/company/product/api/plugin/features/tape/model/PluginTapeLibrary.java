/*
 * A library with its identity, hardware details, drives and slots; the drive and slot lists are
 * not created by default, so both stay null until set.
 */
package com.company.product.api.plugin.features.tape.model;

import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A tape library with its drives and slots.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibrary {

	private PluginTapeLibraryIdentifier identifier;

	private String vendor;

	private String model;

	private String serialNumber;

	private List<PluginTapeLibraryDrive> drives;

	private List<PluginTapeLibrarySlot> slots;
}
