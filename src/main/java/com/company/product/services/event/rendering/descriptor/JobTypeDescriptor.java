/*
 * Holds a fixed set of i18n key names describing one job type and turns each into a localized
 * value on request. Every getter takes a capitalized flag: true passes its key to Lang.capitalize,
 * and false passes it to Lang.toKey. The storage and host keys may be null, and their getters then
 * throw FeatureNotSupportedException instead of consulting Lang. Instances cannot change once
 * constructed.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

public class JobTypeDescriptor {

	private final String keyName;
	private final String keyFullName;
	private final String keyAction;
	private final String keyProcess;
	private final String keyPastAction;
	private final String keySourceObject;
	private final String keyTargetObject;
	private final String keySourceDisk;
	private final String keyTargetDisk;
	private final String keySnapshot;
	/* The following 2 fields are optional - set only when supported */
	private final String keyStorage;
	private final String keyHost;

	/**
	 * Arguments map to fields in order, and nothing is validated, so a null key other than storage
	 * or host reaches Lang unchecked.
	 */
	public JobTypeDescriptor(String keyName, String keyFullName, String keyAction, String keyProcess, String keyPastAction,
						String keySourceObject, String keyTargetObject, String keySourceDisk, String keyTargetDisk, String keySnapshot, String keyStorage, String keyHost) {
		this.keyName = keyName;
		this.keyFullName = keyFullName;
		this.keyAction = keyAction;
		this.keyProcess = keyProcess;
		this.keyPastAction = keyPastAction;
		this.keySourceObject = keySourceObject;
		this.keyTargetObject = keyTargetObject;
		this.keySourceDisk = keySourceDisk;
		this.keyTargetDisk = keyTargetDisk;
		this.keySnapshot = keySnapshot;
		this.keyStorage = keyStorage;
		this.keyHost = keyHost;
	}

	/**
	 * Returns Object so that either Lang result can come back from the same method.
	 */
	public Object getName(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyName) : Lang.toKey(keyName);
	}

	public Object getAction(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyAction) : Lang.toKey(keyAction);
	}

	public Object getProcess(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyProcess) : Lang.toKey(keyProcess);
	}

	public Object getPastAction(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyPastAction) : Lang.toKey(keyPastAction);
	}

	public Object getSourceObject(boolean capitalized) {
		return capitalized ? Lang.capitalize(keySourceObject) : Lang.toKey(keySourceObject);
	}

	public Object getTargetObject(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyTargetObject) : Lang.toKey(keyTargetObject);
	}

	public Object getSourceDisk(boolean capitalized) {
		return capitalized ? Lang.capitalize(keySourceDisk) : Lang.toKey(keySourceDisk);
	}

	public Object getTargetDisk(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyTargetDisk) : Lang.toKey(keyTargetDisk);
	}

	public Object getSnapshot(boolean capitalized) {
		return capitalized ? Lang.capitalize(keySnapshot) : Lang.toKey(keySnapshot);
	}

	public Object getStorage(boolean capitalized) {
		// Checked before any Lang call, so an unsupported storage key fails the same way whether
		// or not capitalization is requested.
		if (keyStorage == null) {
			throw new FeatureNotSupportedException();
		}
		return capitalized ? Lang.capitalize(keyStorage) : Lang.toKey(keyStorage);
	}

	public Object getHost(boolean capitalized) {
		// Same rule as storage: a null host key throws before Lang is reached, for either flag
		// value.
		if (keyHost == null) {
			throw new FeatureNotSupportedException();
		}
		return capitalized ? Lang.capitalize(keyHost) : Lang.toKey(keyHost);
	}

	/**
	 * Reads keyFullName, while getName reads keyName.
	 */
	public Object getJobTypeName(boolean capitalized) {
		return capitalized ? Lang.capitalize(keyFullName) : Lang.toKey(keyFullName);
	}

	@Override
	public String toString() {
		// Lists all twelve keys in constructor order, and a null key prints as null inside the
		// quotes.
		return "JobTypeDescriptor{" +
			   "keyName='" + keyName + '\'' +
			   ", keyFullName='" + keyFullName + '\'' +
			   ", keyAction='" + keyAction + '\'' +
			   ", keyProcess='" + keyProcess + '\'' +
			   ", keyPastAction='" + keyPastAction + '\'' +
			   ", keySourceObject='" + keySourceObject + '\'' +
			   ", keyTargetObject='" + keyTargetObject + '\'' +
			   ", keySourceDisk='" + keySourceDisk + '\'' +
			   ", keyTargetDisk='" + keyTargetDisk + '\'' +
			   ", keySnapshot='" + keySnapshot + '\'' +
			   ", keyStorage='" + keyStorage + '\'' +
			   ", keyHost='" + keyHost + '\'' +
			   '}';
	}
}
