/*
 * Tracks how many load units are requested for each load type. Lookups treat a missing type, or a
 * missing map, as zero. hasLoadsOtherThan asks whether any other type still has a positive count.
 * convertToLoadDetailsMap turns the counts into a per-type map keyed by one job id.
 */
package com.company.product.services.transporter.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the requested load units per load type.
 */
public class LoadDetailsRequestHolder {

	private Map<TransporterHost.LOAD_TYPE, Integer> loadMap;

	public LoadDetailsRequestHolder() {

		this.loadMap = new HashMap<>();
	}

	/**
	 * The given map is stored as is and may be null; hasLoadFor, getLoadFor and toString allow
	 * that, but setLoadFor, hasLoadsOtherThan and convertToLoadDetailsMap need a non-null map.
	 */
	public LoadDetailsRequestHolder(Map<TransporterHost.LOAD_TYPE, Integer> loadMap) {

		this.loadMap = loadMap;
	}

	public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {

		return this.loadMap;
	}

	public boolean hasLoadFor(TransporterHost.LOAD_TYPE loadType) {

		return (this.loadMap != null) && this.loadMap.containsKey(loadType);
	}

	public Integer getLoadFor(TransporterHost.LOAD_TYPE loadType) {

		// A missing type gives 0, but a type mapped to null gives null, since the key is present.
		return hasLoadFor(loadType) ? this.loadMap.get(loadType) : 0;
	}

	public void setLoadFor(TransporterHost.LOAD_TYPE loadType, int newLoadValue) {

		loadMap.put(loadType, newLoadValue);
	}

	public boolean hasLoadsOtherThan(TransporterHost.LOAD_TYPE excludeLoadType) {

		boolean hasSomeLoadNonZero = false;

		for (TransporterHost.LOAD_TYPE loadType : loadMap.keySet()) {
			// Null, zero and negative counts are skipped: {A=0, B=3} excluding A gives true, while
			// {A=5} excluding A gives false.
			if ((loadType != excludeLoadType) && (loadMap.get(loadType) != null) && loadMap.get(loadType) > 0) {
				hasSomeLoadNonZero = true;
				break;
			}
		}

		return hasSomeLoadNonZero;
	}

	/**
	 * Each type becomes a one-entry inner map from specialJobId, which may be null, to its count;
	 * {A=2} with id 7 gives {A={7=2}}.
	 */
	public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> convertToLoadDetailsMap(@N Long specialJobId) {

		Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> newMap = new HashMap<>();

		for (TransporterHost.LOAD_TYPE loadType : loadMap.keySet()) {
			Map<Long, Integer> subMap = new HashMap<>();
			subMap.put(specialJobId, getLoadFor(loadType));
			newMap.put(loadType, subMap);
		}

		return newMap;
	}

	@Override
	public String toString() {

		return (loadMap == null) ? "null" : new SerializationUtils.PrettyPrintingMap(loadMap).toStringNoNewline();
	}
}
