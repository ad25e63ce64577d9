/*
 * Sends one plain-text e-mail listing the undismissed alarms whose ids lie between the id
 * remembered from the previous run and the current highest event id. Each call reads the highest
 * id first, then moves the remembered id forward before checking the e-mail settings, so a window
 * is consumed whether or not a mail goes out. Any failure is passed to the alerter instead of
 * propagating.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gathers the alarms raised since the last run into one digest e-mail to the configured
 * recipients (only when e-mail is configured). The first run only notes where to start, so an
 * upgrade or restart does not mail old alarms.
 */
@Component
public class CreateDigestEmailOperation {

	/**
	 * Alarms listed in one digest at most.
	 */
	public static final int MAX_ALARMS = 100;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	@Autowired
	private EmailService emailService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Highest event id already covered; null until the first run, which only records it. Volatile
	 * so a run on another thread sees the last value.
	 */
	private volatile Long lastEventId;

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			Long[] maxId = new Long[1];
			gr.read(() -> maxId[0] = (Long) sessionFactory.getCurrentSession().createQuery("SELECT max(e.id) FROM Event e").uniqueResult());
			if (lastEventId == null) {
				lastEventId = maxId[0] == null ? 0L : maxId[0];
				return;
			}
			// Nothing new, or the table was emptied: the old mark stays.
			if (maxId[0] == null || maxId[0] <= lastEventId) {
				return;
			}
			long from = lastEventId;
			// Moved before the mail is built, so a window covered here is never read again, even
			// if e-mail is off or sending fails.
			lastEventId = maxId[0];
			if (!emailService.isConfigured()) {
				return;
			}
			Object[] alarms = new Object[1];
			// Example: mark 40 and max 300 give ids 41 to 300; only the first 100 alarms by id are
			// listed, and later alarms in that window are not mailed afterwards.
			gr.read(() -> alarms[0] = sessionFactory.getCurrentSession()
					.createQuery("SELECT e FROM Event e WHERE e.id > :from AND e.id <= :to AND e.type = :alarm AND e.dismissed = false ORDER BY e.id asc")
					.setParameter("from", from)
					.setParameter("to", maxId[0])
					.setParameter("alarm", PlatformEventConstants.TYPE.ALARM)
					.setMaxResults(MAX_ALARMS)
					.list());
			List<Event> list = (List<Event>) alarms[0];
			if (list.isEmpty()) {
				return;
			}
			StringBuilder text = new StringBuilder();
			for (Event alarm : list) {
				text.append(Lang.get("services.event.digest.line", alarm.getSeverity(), alarm.getAdded(), alarm.getTitle(), alarm.getDescription())).append('\n');
			}
			emailService.sendEmail(SendEmailRequest.textEmail(Lang.get("services.event.digest.title", list.size()), text.toString()));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
