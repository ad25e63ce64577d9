package com.company.product.services.event.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;
import com.company.product.services.event.mining.integration.h2.H2EventDataMiningDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the stored events for lists and reports, through the query variant of the database in
 * use (H2 or the generic one).
 */
@Service
public class EventDataMiningService {

	@Autowired
	private DefaultEventDataMiningDao defaultDao;

	@Autowired
	private H2EventDataMiningDao h2Dao;

	private final UserdataSettingsServiceImpl userdataSettings = new UserdataSettingsServiceImpl();

	private DefaultEventDataMiningDao dao() {
		String dialect = userdataSettings.getValue("database.dialect");
		return StringUtils.isEmpty(dialect) || dialect.toLowerCase().contains("h2") ? h2Dao : defaultDao;
	}

	public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
		return dao().getEventsByCriteria(filter, includeUserIds, excludeUserIds);
	}

	public void dismissEventsWithCriteria(Filter filter) {
		dao().dismissEventsWithCriteria(filter);
	}

	/**
	 * The job's error alarms raised in the period, oldest first.
	 */
	public List<Event> getJobErrorAlarms(Job job, DateTime start, DateTime finish) {
		return defaultDao.getJobErrorAlarms(job.getId(), start, finish);
	}

	/**
	 * For each of the vids, the description of the latest (the last given) of the alarms raised in the period that
	 * names the vid among its related items (HTML-escaped unless the output is CSV). Vids without
	 * such an alarm are left out.
	 */
	public Map<String, String> collectLatestAlarmOfRelatedInSpecificDates(List<Event> alarms, List<String> vids, DateTime start, DateTime finish,
			ReportingConstants.OUTPUT_TYPE outputType) {
		Map<String, Event> latest = new HashMap<>();
		for (Event alarm : alarms) {
			DateTime added = alarm.getAdded();
			if (added == null || added.isBefore(start) || added.isAfter(finish) || alarm.getRelatedVids() == null) {
				continue;
			}
			List<String> related = new ArrayList<>(List.of(alarm.getRelatedVids().split(",")));
			for (String vid : vids) {
				if (related.contains(vid)) {
					Event current = latest.get(vid);
					if (current == null || !added.isBefore(current.getAdded())) {
						latest.put(vid, alarm);
					}
				}
			}
		}
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Event> entry : latest.entrySet()) {
			String text = entry.getValue().getEnglishDescription() != null ? entry.getValue().getEnglishDescription() : entry.getValue().getDescription();
			text = text == null ? "" : text;
			result.put(entry.getKey(), outputType == ReportingConstants.OUTPUT_TYPE.CSV ? text : StringEscapeUtils.escapeHtml4(text));
		}
		return result;
	}
}
