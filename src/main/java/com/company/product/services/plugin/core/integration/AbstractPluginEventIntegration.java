package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns the notifications a plugin raises during a job run into product events. By default a notification
 * becomes a {@link PluginNotificationEvent} of the run's job and source, with the reason taken from the
 * notification's exception and text hints; subclasses change the notification id (convertEventId), add a
 * learn-more text (getLearnMoreLink) or build their own events.
 */
public abstract class AbstractPluginEventIntegration {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected RunAsService runAsService;

	/**
	 * Describes the run (activity, hypervisor, source) for the events subclasses build themselves.
	 */
	@Autowired
	protected EventRenderingService eventRenderingService;

	/**
	 * Builds the event as the request's account; null (and an error log) when it cannot be built.
	 */
	public PluginEventHolder createEvent(final CreateEventRequest request) {
		final PluginEventHolder[] holder = { null };
		final NotificationService.ID id = convertEventId(request.getId());
		runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0] = createDefaultEvent(request, id)),
				request.getAccountInfo());
		if (holder[0] == null && request.getAlerter() != null) {
			request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
		}
		return holder[0];
	}

	/**
	 * Raises the event of the holder with the holder's severity; a holder without a product event is only
	 * logged.
	 */
	public void post(final PostEventRequest request) {
		final Alerter alerter = request.getAlerter();
		final PluginEventHolder holder = request.getHolder();
		if (holder == null) {
			alerter.l7error("services.plugin.invalid.event.posted");
			return;
		}
		if (!(holder.getInstance() instanceof BasicEvent event)) {
			alerter.l7error("services.plugin.invalid.event.posted");
			return;
		}
		final Enum<?> source = request.getSource() == null ? EventConstants.SOURCE.JOB_EXECUTION : request.getSource();
		runAsService.runAsNoException(() -> alerter.event(toSeverity(holder.getSeverity()), source, event),
				request.getAccountInfo());
	}

	/**
	 * The id the product raises for a plugin notification id; the same id by default.
	 */
	protected NotificationService.ID convertEventId(final NotificationService.ID id) {
		return id;
	}

	/**
	 * Text that tells the user where to read more about the notification; none by default.
	 */
	protected String getLearnMoreLink(final NotificationService.ID id, final String reason) {
		return null;
	}

	/**
	 * Severity of a notification: errorN are errors, the empty notification is information.
	 */
	protected NotificationService.SEVERITY getSeverity(final NotificationService.ID id) {
		return id == NotificationService.ID.empty ? NotificationService.SEVERITY.INFO : NotificationService.SEVERITY.ERROR;
	}

	/**
	 * The transporter a notification is about: the first hint whose class is exactly RoleHint tells the side
	 * (SOURCE or TARGET); without a role hint it is the target transporter. Another role throws
	 * FeatureNotSupportedException.
	 */
	protected TransporterHost getTransporter(final EventParameters parameters, final Hint[] hints) {
		RoleHint roleHint = null;
		if (hints != null) {
			for (Hint hint : hints) {
				if (hint != null && hint.getClass().equals(RoleHint.class)) {
					roleHint = (RoleHint) hint;
					break;
				}
			}
		}
		final NotificationService.JOB_ROLE role = roleHint == null ? NotificationService.JOB_ROLE.TARGET : roleHint.getRole();
		return switch (role) {
			case SOURCE -> parameters.getSourceTransporter();
			case TARGET -> parameters.getTargetTransporter();
			default -> throw new FeatureNotSupportedException("unknown direction " + role);
		};
	}

	/**
	 * The inventory item of a vid (a source machine, a backup, a recovery point...); null for a null vid or an
	 * item that no longer exists. Call inside a read.
	 */
	@N
	protected Identifiable getItem(@N final String vid) {
		return vid == null ? null : InventoryUtils.get(gr, vid);
	}

	/**
	 * The repository a notification is about. The first hint whose class is exactly RoleHint tells the side:
	 * SOURCE gives the repository of sourceStorageVid, TARGET the one of targetStorageVid; a vid not given
	 * here is taken from the parameters. Without a role hint the source storage is used, then the target
	 * storage. When no storage vid names a repository, the repository that holds the source item (a backup
	 * or a recovery point) is returned; null when none is found. Call inside a read.
	 */
	@N
	protected BackupRepository getRepository(@N final EventParameters parameters, @N final String sourceVid,
			@N final String sourceStorageVid, @N final String targetStorageVid, final Hint[] hints) {
		final String source = sourceStorageVid != null ? sourceStorageVid : parameters == null ? null : parameters.getSourceStorageVid();
		final String target = targetStorageVid != null ? targetStorageVid : parameters == null ? null : parameters.getTargetStorageVid();
		NotificationService.JOB_ROLE role = null;
		if (hints != null) {
			for (Hint hint : hints) {
				if (hint != null && hint.getClass().equals(RoleHint.class)) {
					role = ((RoleHint) hint).getRole();
					break;
				}
			}
		}
		final String storageVid;
		if (role == null) {
			storageVid = source != null ? source : target;
		} else {
			storageVid = switch (role) {
				case SOURCE -> source;
				case TARGET -> target;
				default -> throw new FeatureNotSupportedException("unknown direction " + role);
			};
		}
		if (getItem(storageVid) instanceof BackupRepository repository) {
			return repository;
		}
		final Identifiable sourceItem = getItem(sourceVid != null ? sourceVid : parameters == null ? null : parameters.getSourceVid());
		if (sourceItem instanceof BackupObject backupObject) {
			return backupObject.getRepository();
		}
		if (sourceItem instanceof Savepoint savepoint && savepoint.getActualRepositoryId() != null) {
			return gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
		}
		return null;
	}

	private PluginEventHolder createDefaultEvent(final CreateEventRequest request, final NotificationService.ID id) {
		final EventParameters parameters = request.getEventParameters();
		if (parameters == null || parameters.getJob() == null) {
			return null;
		}
		final String reason = reasonOf(request);
		final Identifiable source = parameters.getSourceVid() == null ? null : InventoryUtils.get(gr, parameters.getSourceVid());
		final String sourceName = source != null ? source.getName() : parameters.getResolvedTargetName();
		final List<String> relatedVids = new ArrayList<>();
		if (parameters.getSourceVid() != null) {
			relatedVids.add(parameters.getSourceVid());
		}
		if (parameters.getTargetVid() != null) {
			relatedVids.add(parameters.getTargetVid());
		}
		final PluginNotificationEvent event = new PluginNotificationEvent(id.name(), parameters.getJob().getId(),
				parameters.getJob().getName(), sourceName, reason, getLearnMoreLink(id, reason), relatedVids.toArray(new String[0]));
		return new PluginEventHolderImpl(request.getId(), id, getSeverity(id), event, request.getPluginEventListener());
	}

	/**
	 * The exception's description, then the texts of the hints, joined.
	 */
	private static String reasonOf(final CreateEventRequest request) {
		final List<String> parts = new ArrayList<>();
		if (request.getException() != null) {
			parts.add(Utils.getDescription(request.getException()));
		}
		if (request.getHints() != null) {
			for (Hint hint : request.getHints()) {
				if (hint instanceof LocalizedStringHint localized) {
					parts.add(Lang.get(localized.getKey(), localized.getParams()));
				} else if (hint instanceof StringHint text) {
					parts.add(text.getValue());
				}
			}
		}
		return String.join(" ", parts);
	}

	private static PlatformEventConstants.SEVERITY toSeverity(final NotificationService.SEVERITY severity) {
		if (severity == null) {
			return PlatformEventConstants.SEVERITY.ERROR;
		}
		return switch (severity) {
			case INFO -> PlatformEventConstants.SEVERITY.INFO;
			case WARNING -> PlatformEventConstants.SEVERITY.WARNING;
			default -> PlatformEventConstants.SEVERITY.ERROR;
		};
	}
}
