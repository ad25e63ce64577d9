package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Mail notifications of the product (reports, update notices, ...). A notification is either
 * sent at once ({@link #sendNotification}) or queued in the master tenant's database
 * ({@link #queueNotification}) and sent by the periodic task of
 * MessageNotificationServiceEventHandlingService, which retries a failed one up to
 * {@link #MAX_RETRIES} times before dropping it.
 * <p>
 * Attachments are given as path to "delete the file when done" flags.
 */
@Service
public class MessageNotificationService {

	public static final int MAX_RETRIES = 5;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private EmailService emailService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	/**
	 * Whether a valid mail configuration is stored.
	 */
	public boolean isConfigured() {
		return emailService.isConfigured();
	}

	/**
	 * Sends a notification now. Returns false (the failure is logged) when it could not be sent.
	 * Attachment files flagged for deletion are removed once the mail is sent.
	 */
	public boolean sendNotification(String title, String message, @N String recipientList,
			@N Map<String, Boolean> attachments, boolean useRichFormat) {
		try {
			emailService.sendEmail(toRequest(title, message, recipientList, toAttachmentInfos(attachments), useRichFormat));
			return true;
		} catch (EmailServiceException e) {
			alerter.error(e);
			return false;
		}
	}

	/**
	 * Stores a notification for the periodic send task. It is kept in the master tenant's database
	 * whichever tenant queues it, as one task sends for the whole system.
	 */
	public void queueNotification(final String title, final String message, @N final String recipientList,
			@N final Map<String, Boolean> attachments, final boolean useRichFormat) throws MessageNotificationServiceException {
		try {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					gr.write(() -> {
						Notification notification = new Notification()
								.setTitle(title == null ? "" : title)
								.setDescription(message == null ? "" : message)
								.setRecipientList(recipientList)
								.setUseRichFormat(useRichFormat)
								.setRetryCount(0)
								.setState(Notification.STATE.CREATED)
								.setAdded(DatetimeUtils.getCurrentDatetime());
						List<NotificationAttachment> list = new ArrayList<>();
						if (attachments != null) {
							for (Map.Entry<String, Boolean> entry : attachments.entrySet()) {
								list.add(new NotificationAttachment(entry.getKey(), Boolean.TRUE.equals(entry.getValue()),
										notification, DatetimeUtils.getCurrentDatetime()));
							}
						}
						notification.setAttachments(list);
						gr.save(notification);
					});
					return null;
				}
			}.runAsMasterSystem();
		} catch (Exception e) {
			throw new MessageNotificationServiceException(e);
		}
	}

	/**
	 * Sends the queued notifications, oldest first. A sent notification is removed; a failed one
	 * is kept with its retry count raised, and removed (with the files flagged for deletion) after
	 * {@link #MAX_RETRIES} failures. Does nothing while no mail configuration is stored.
	 */
	public void sendQueuedNotifications() throws Exception {
		if (!emailService.isConfigured()) {
			return;
		}

		List<Long> ids = gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() {
				List<Long> result = new ArrayList<>();
				for (Notification n : gr.getMultipleByAttribute(Notification.class, Restriction.asc("id"),
						"state", List.of(Notification.STATE.CREATED, Notification.STATE.FAILED))) {
					result.add(n.getId());
				}
				return (T) result;
			}
		});

		for (Long id : ids) {
			sendQueued(id);
		}
	}

	private void sendQueued(Long id) {
		try {
			Object[] loaded = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> T execute() {
					Notification n = gr.get(Notification.class, id);
					if (n == null) {
						return null;
					}
					Map<String, Boolean> files = new LinkedHashMap<>();
					if (n.getAttachments() != null) {
						for (NotificationAttachment a : n.getAttachments()) {
							files.put(a.getPath(), a.getKillFile());
						}
					}
					return (T) new Object[] {n.getTitle(), n.getDescription(), n.getRecipientList(), files, n.getUseRichFormat()};
				}
			});
			if (loaded == null) {
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Boolean> files = (Map<String, Boolean>) loaded[3];
			boolean sent;
			try {
				emailService.sendEmail(toRequest((String) loaded[0], (String) loaded[1], (String) loaded[2],
						toAttachmentInfos(files), Boolean.TRUE.equals(loaded[4])));
				sent = true;
			} catch (EmailServiceException e) {
				alerter.error(e);
				sent = false;
			}

			final boolean wasSent = sent;
			gr.write(() -> {
				Notification n = gr.get(Notification.class, id);
				if (n == null) {
					return;
				}
				if (wasSent) {
					gr.remove(n);
					return;
				}
				int retries = n.getRetryCount() == null ? 1 : n.getRetryCount() + 1;
				if (retries >= MAX_RETRIES) {
					alerter.l7warn("services.notification.dropped", n.getTitle(), retries);
					killFiles(files);
					gr.remove(n);
				} else {
					n.setRetryCount(retries).setState(Notification.STATE.FAILED).setLastTry(DatetimeUtils.getCurrentDatetime());
					gr.save(n);
				}
			});
		} catch (Exception e) {
			alerter.error(e);
		}
	}

	private static void killFiles(Map<String, Boolean> files) {
		for (Map.Entry<String, Boolean> entry : files.entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) {
				FileUtils.deleteQuietly(new File(entry.getKey()));
			}
		}
	}

	private static SendEmailRequest toRequest(String title, String message, @N String recipientList,
			List<MessageAttachmentInfo> attachments, boolean useRichFormat) {
		return new SendEmailRequest()
				.setSubject(title)
				.setMessage(message == null ? "" : message)
				.setTo(recipientList == null || recipientList.isBlank() ? null : recipientList)
				.setHtml(useRichFormat)
				.setAttachments(attachments);
	}

	private static List<MessageAttachmentInfo> toAttachmentInfos(@N Map<String, Boolean> attachments) {
		List<MessageAttachmentInfo> result = new ArrayList<>();
		if (attachments != null) {
			for (Map.Entry<String, Boolean> entry : attachments.entrySet()) {
				File file = new File(entry.getKey());
				result.add(new MessageAttachmentInfo(file, file.getName(), Boolean.TRUE.equals(entry.getValue())));
			}
		}
		return result;
	}
}
