/*
 * Parameters of one file-indexing search: the text, a base date range, the client offset to UTC
 * and backup object ids, plus a derived date range. equalsSearchParameters checks new values
 * against the stored ones, and calculateClientZoneTimeRange fills fromDate and toDate from the
 * base dates, so it must run after those and the offset are set.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Data
@Accessors(chain = true)
public class FileIndexingSearchParamDto {

	private long timeStartSearch;
	private String searchText;
	private DateTime baseFromDate;
	private DateTime baseToDate;
	private DateTime fromDate;
	private DateTime toDate;
	/**
	 * Milliseconds, as passed to forOffsetMillis; for example 3600000 gives a +01:00 zone.
	 */
	private Integer clientTimeOffsetToUtc;
	private List<String> backupObjectIds;

	/**
	 * Checks whether the search parameters from GUI match the current
	 * parameters.
	 */
	public boolean equalsSearchParameters(String searchText, Integer clientTimeOffsetToUtc, DateTime baseFromDate, DateTime baseToDate, List<String> backupIds) {
		// Objects.equals lets either side be null; timeStartSearch and the derived dates are not
		// compared, and the id lists must match element by element in order.
		return (Objects.equals(this.searchText, searchText) &&
				Objects.equals(this.clientTimeOffsetToUtc, clientTimeOffsetToUtc) &&
				Objects.equals(this.baseFromDate, baseFromDate) && Objects.equals(this.baseToDate, baseToDate) && Objects.equals(backupObjectIds, backupIds));
	}

	public void calculateClientZoneTimeRange() {
		// With no offset the zone stays null and each base date is copied unchanged, null
		// included.
		DateTimeZone clientZone = null;
		if (clientTimeOffsetToUtc != null) {
			clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
		}
		if (baseFromDate != null && clientZone != null) {
			fromDate = DatetimeUtils.changeTimezone(baseFromDate, clientZone);
		} else {
			fromDate = baseFromDate;
		}
		if (baseToDate != null && clientZone != null) {
			toDate = DatetimeUtils.changeTimezone(baseToDate, clientZone);
		} else {
			toDate = baseToDate;
		}
	}

}
