package com.company.product.services.tape.core.operation.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.operation.model.Operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A running operation on a tape cartridge (scan, erase, move), registered under the cartridge's
 * vid so that it can be found and stopped, and so that no second operation starts on the same
 * cartridge.
 */
public class TapeActivityOperation extends Operation {

	/**
	 * What the operation does with the cartridge.
	 */
	public enum TYPE {
		SCAN,
		ERASE,
		MOVE
	}

	private final TapeCartridge tapeCartridge;

	private final TYPE type;

	/**
	 * Details recorded while the operation runs (e.g. the vids a move goes from and to).
	 */
	private final Map<String, String> properties = new ConcurrentHashMap<>();

	public TapeActivityOperation(String uuid, String name, TapeCartridge tapeCartridge, TYPE type, ProgressListener progressListener) {
		super(uuid, name, progressListener);
		this.tapeCartridge = tapeCartridge;
		this.type = type;
	}

	public TapeCartridge getTapeCartridge() {
		return tapeCartridge;
	}

	public TYPE getType() {
		return type;
	}

	public void addProperty(String name, String value) {
		if (name != null && value != null) {
			properties.put(name, value);
		}
	}

	@Override
	public String toString() {
		return "TapeActivityOperation{type=" + type + ", cartridge=" + (tapeCartridge == null ? null : tapeCartridge.toShortString())
				+ ", properties=" + properties + "} " + super.toString();
	}
}
