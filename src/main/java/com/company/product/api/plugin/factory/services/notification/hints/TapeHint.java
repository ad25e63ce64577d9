/*
 * Holds the identifiers of a tape device, drive and cartridge as a notification hint, and joins
 * them with slashes to form its text.
 */
package com.company.product.api.plugin.factory.services.notification.hints;


/**
 * Names the tape device, drive and cartridge a notification concerns.
 */
public class TapeHint implements Hint {

	private final String deviceUuid;
	private final String driveUuid;
	private final String cartridgeUuid;

	public TapeHint(final String deviceUuid, final String driveUuid, final String cartridgeUuid) {
		this.deviceUuid = deviceUuid;
		this.driveUuid = driveUuid;
		this.cartridgeUuid = cartridgeUuid;
	}

	public static TapeHint of(final String deviceUuid, final String driveUuid, final String cartridgeUuid) {
		return new TapeHint(deviceUuid, driveUuid, cartridgeUuid);
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public String getDriveUuid() {
		return driveUuid;
	}

	public String getCartridgeUuid() {
		return cartridgeUuid;
	}

	@Override
	public String getText() {
		// Joins the parts in device/drive/cartridge order, so identifiers d, r and c give d/r/c. A
		// null part appears as the word null, as in d/null/c.
		return deviceUuid + "/" + driveUuid + "/" + cartridgeUuid;
	}

	@Override
	public String toString() {
		return "TapeHint{" + getText() + '}';
	}
}
