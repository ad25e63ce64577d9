/*
 * Looks up, counts and sums stored Exchange mailbox records through the generic resolver, and
 * turns Microsoft Graph users and groups found during discovery into those records. Both discover
 * overloads take the same path: skip entries without an id or mail address, find the stored record
 * for the discovery item and Graph id, take an exclusive lock, refresh one cached flag through an
 * Exchange Graph service, copy the Graph fields, and save inside gr.write. The lock taken there is
 * released in a finally block on every exit once it exists. Every public method except
 * getNamesByGuids wraps any Throwable in Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.dao.ExchangeMailboxDao;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExchangeMailboxService {

	/**
	 * Receives the discovery start, end and warning messages; the dump alerter below only gets the
	 * full object dumps written in debug mode.
	 */
	@Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	@Autowired
    private LockService lockService;

	@Autowired
	private ExchangeMailboxDao exchangeMailboxDao;

	/**
	 * One owner shared by every lock this service takes, whether the lock is on a stored mailbox
	 * or on a generated key string.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Exchange mailbox service");

	/**
	 * Returns every mailbox bound to the discovery item, ordered by the NAME_ASC_CI restriction.
	 */
	public List<ExchangeMailbox > getByDiscoveryItem(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI,
				"discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<ExchangeMailbox > getByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI,
				"office365TypeGroup", typeGroup);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * The whole list is passed as one attribute value and no ordering restriction is applied.
	 */
	public List<ExchangeMailbox > getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ExchangeMailbox.class, null,
					"guid", guidList);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}


	/**
	 * Both attributes must match; a mailbox guid is only looked up within one discovery item here.
	 */
	public ExchangeMailbox  getByDiscoveryItemAndGuid(final Office365DiscoveryItem di,
													  final String guid) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(ExchangeMailbox.class, null,
				"discoveryItem", di,
				"guid", guid);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public int getMailboxCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Only rows whose size is greater than CommonConstants.NO_DATA are summed, so a row holding
	 * that marker or less never changes the total.
	 */
	public long getMailboxesSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			Filter filter = Filter.create(FilterCriterion.create("size", FilterCriterion.TYPE.GT, Long.valueOf(CommonConstants.NO_DATA)));
			return gr.getSum(ExchangeMailbox.class, filter, "size",
							"discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * The condition is set on the caller's object before saving, so it stays changed in memory
	 * even when the save throws.
	 */
	public void setCondition(final ExchangeMailbox mailbox, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
		try {
			mailbox.setCondition(condition);
			gr.save(mailbox);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Returns null for entries that are skipped or not stored, the unchanged mailbox when the lock
	 * is refused, and otherwise the saved mailbox.
	 */
	public ExchangeMailbox discover(final DiscoverMailboxRequest request) throws Office365DiscoveryServiceException {

		LockResult lock = null;

		try {
			Office365DiscoveryItem di = request.getDi();
			com.microsoft.graph.models.User physicalMailbox = request.getPhysicalMailbox();
			ExchangeMailbox.MAILBOX_TYPE mailboxType = request.getMailboxType();
			final String displayName = physicalMailbox.displayName;

			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(physicalMailbox));
			// The reflection dump walks the whole Graph object, so it is only built in debug mode.
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(physicalMailbox),
						ReflectionToStringBuilder.toString(physicalMailbox, ToStringRecursiveStyle.getInstance()));
			}

			// These early returns happen before any lock is taken, so the finally block has
			// nothing to release.
			if (physicalMailbox.id == null || physicalMailbox.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(physicalMailbox));
				return null;
			}

			if (physicalMailbox.mail == null) {
				alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
				return null;
			}

			ExchangeMailbox mailbox;

			{
				// More than one stored row for the same discovery item and Graph id is reported
				// and skipped rather than resolved by picking one.
				List<ExchangeMailbox > candidates =
					gr.getMultipleByAttribute(ExchangeMailbox.class, null,
						"discoveryItem", di,
						"guid", physicalMailbox.id);
				if (candidates.size() > 1) {
					alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.id);
					return null;
				}

				// A new ExchangeMailbox has a null id until it is saved; every later getId() check
				// uses this to tell a new entry from a stored one.
				mailbox = (candidates.size() == 1) ?
					candidates.get(0) : new ExchangeMailbox ();

				// A stored record is locked as an entity; a new one has no entity yet, so the lock
				// is on a key built from the Graph id and the discovery item id, e.g. Graph id
				// "a1" and item id 7 give "a1_7", so two runs discovering the same new entry for
				// the same item contend on one key.
				if (mailbox.getId() != null) {
					lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
				} else {
					final String lockUuid = createLockUuid(di, physicalMailbox);
					LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
							LockingConstants.LOCK_REASON.DISCOVER);
					lock = lockService.lock(lockRequest);
				}

				// When another activity holds the lock, the mailbox is returned untouched; for a
				// new entry that object has a null id and was never saved.
				if (lock.notGranted()) {
					alerter.l7warn("office365.services.discovery.item.cannot.lock",
							displayName, Office365Utils.getClassName(physicalMailbox),
							Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
					return mailbox;
				}

				// Only a stored mailbox already flagged as not supporting REST is checked again;
				// the flag is rewritten from the Graph answer and saved at once, and
				// try-with-resources closes the service.
				if (mailbox.getId() != null && mailbox.isRestNotSupported()) {
					LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
					try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mailbox, loggerInfo)) {
						boolean restNotSupported = !exchangeGraphService.isMailboxEnabledForRestApi(mailbox.getGuid());
						mailbox.setRestNotSupported(restNotSupported);
						gr.save(mailbox);
					}
				}
			}

			// A missing or unsupported type never creates a record. For a stored one, a known type
			// is recorded and discovery stops; with no type but a license only the
			// license-counting flag is updated; with no type and no license the record falls
			// through and is refreshed below.
			if (mailboxType == null || !Office365Utils.isSupportedMailboxType(mailboxType)) {
				if (mailboxType != null) {
					alerter.l7warn("office365.services.discovery.mailbox.not.supported.mailbox.type", displayName, mailboxType, mailboxType.getValue());
				} else {
					alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.mailbox.no.type", displayName);
				}
				if (mailbox.getId() == null) {
					return null;
				} else {
					if (mailboxType != null) {
						mailbox.setMailboxType(mailboxType);
						gr.save(mailbox);
						return null;
					} else if (Office365Utils.hasLicense(physicalMailbox)) {
						mailbox.setIgnoreLicenseCounting(ExchangeUtils.shouldIgnoreLicenseCounting(physicalMailbox));
						gr.save(mailbox);
						return null;
					}
				}
			}

			// Guid, starting size, REST flag and added time are written only for a new record; a
			// stored record keeps its values.
			if (mailbox.getId() == null) {
				mailbox.setGuid(physicalMailbox.id)
					   .setSize(mailbox.getAllocatedKb())
					   .setRestNotSupported(false)
					   .setAdded(request.getTimestamp());
			}

			// The binding to discovery item and type group is rewritten on every run, and the
			// condition is reset to NORMAL.
			mailbox.setDiscoveryItem(request.getDi())
					.setOffice365TypeGroup(request.getTypeGroup());
			mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
			mailbox.setName(physicalMailbox.displayName)
					.setGivenName(physicalMailbox.givenName)
					.setJobTitle(physicalMailbox.jobTitle)
					.setMail(physicalMailbox.mail)
					.setMobilePhone(physicalMailbox.mobilePhone)
					.setOfficeLocation(physicalMailbox.officeLocation)
					.setPreferredLanguage(physicalMailbox.preferredLanguage)
					.setSurname(physicalMailbox.surname)
					.setUserPrincipalName(physicalMailbox.userPrincipalName)
					.setUpdated(request.getTimestamp())
					.setHasLicense(Office365Utils.hasLicense(physicalMailbox))
					.setIgnoreLicenseCounting(ExchangeUtils.shouldIgnoreLicenseCounting(physicalMailbox))
					.setUserType(ExchangeMailbox.USER_TYPE.fromValue(physicalMailbox.userType))
					.setOwnerType(Office365Constants.OWNER_TYPE.USER);
			// A known type always overwrites; without one, a stored type is kept and only an empty
			// type defaults to USER. For example, a stored SHARED mailbox refreshed with a null
			// type stays SHARED.
			if (mailboxType != null || mailbox.getMailboxType() == null) {
				mailbox.setMailboxType((mailboxType != null) ? mailboxType : ExchangeMailbox.MAILBOX_TYPE.USER);
			}

			// The save and the end message run inside one gr.write call.
			gr.write(() -> {
				gr.save(mailbox);

				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end",
						displayName, Office365Utils.getClassName(physicalMailbox), mailbox.toString());
			});

			return mailbox;

		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Same flow as the user overload, but with no mailbox type check: the cached flag refreshed is
	 * hasNoMember, and the group fields are mapped onto user-shaped columns with fixed license,
	 * user type, owner type and mailbox type values.
	 */
	public ExchangeMailbox discover(final DiscoverGroupMailboxRequest request) throws Office365DiscoveryServiceException {

		LockResult lock = null;

		try {
			Office365DiscoveryItem di = request.getDi();
			com.microsoft.graph.models.Group physicalMailbox = request.getPhysicalMailbox();
			final String displayName = physicalMailbox.displayName;

			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName, Office365Utils.getClassName(physicalMailbox));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump", Office365Utils.getClassName(physicalMailbox),
						ReflectionToStringBuilder.toString(physicalMailbox, ToStringRecursiveStyle.getInstance()));
			}

			if (physicalMailbox.id == null || physicalMailbox.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName, Office365Utils.getClassName(physicalMailbox));
				return null;
			}

			if (physicalMailbox.mail == null) {
				alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
				return null;
			}

			ExchangeMailbox mailbox;

			{
				List<ExchangeMailbox > candidates =
					gr.getMultipleByAttribute(ExchangeMailbox.class, null,
						"discoveryItem", di,
						"guid", physicalMailbox.id);
				if (candidates.size() > 1) {
					alerter.l7warn("office365.services.discovery.item.duplicates", Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.id);
					return null;
				}

				mailbox = (candidates.size() == 1) ? candidates.get(0) : new ExchangeMailbox ();

				if (mailbox.getId() != null) {
					lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
				} else {
					final String lockUuid = createLockUuid(di, physicalMailbox);
					LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
							LockingConstants.LOCK_REASON.DISCOVER);
					lock = lockService.lock(lockRequest);
				}

				if (lock.notGranted()) {
					alerter.l7warn("office365.services.discovery.item.cannot.lock",
							displayName, Office365Utils.getClassName(physicalMailbox),
							Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
					return mailbox;
				}

				// Only a stored group already flagged as having no member is checked again against
				// Graph; the flag is rewritten and saved before the general update.
				if (mailbox.getId() != null && mailbox.isHasNoMember()) {
					LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
					try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mailbox, loggerInfo)) {
						boolean hasNoMember = !exchangeGraphService.isGroupContainsMember(mailbox.getGuid());
						mailbox.setHasNoMember(hasNoMember);
						gr.save(mailbox);
					}
				}
			}

			if (mailbox.getId() == null) {
				mailbox.setGuid(physicalMailbox.id)
					   .setHasNoMember(false)
					   .setSize(mailbox.getAllocatedKb())
					   .setAdded(request.getTimestamp());
			}

			mailbox.setDiscoveryItem(request.getDi())
					.setOffice365TypeGroup(request.getTypeGroup());
			mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
			// Groups have no given name or user principal name in this mapping, so the display
			// name and mail nickname fill those columns.
			mailbox.setName(physicalMailbox.displayName)
					.setGivenName(physicalMailbox.displayName)
					.setMail(physicalMailbox.mail)
					.setPreferredLanguage(physicalMailbox.preferredLanguage)
					.setUserPrincipalName(physicalMailbox.mailNickname)
					.setUpdated(request.getTimestamp())
					.setHasLicense(true)
					.setUserType(ExchangeMailbox.USER_TYPE.MEMBER)
					.setOwnerType(Office365Constants.OWNER_TYPE.GROUP)
					.setMailboxType(ExchangeMailbox.MAILBOX_TYPE.GROUP)
					.setIgnoreLicenseCounting(false);

			gr.write(() -> {
				gr.save(mailbox);

				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end",
						displayName, Office365Utils.getClassName(physicalMailbox), mailbox.toString());
			});

			return mailbox;

		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Both overloads build the same "graphId_discoveryItemId" key; two are needed only because
	 * User and Group are separate Graph types.
	 */
	private String createLockUuid(Office365DiscoveryItem di, com.microsoft.graph.models.User physicalMailbox) {
		return physicalMailbox.id + "_" + di.getId();
	}

	private String createLockUuid(Office365DiscoveryItem di, com.microsoft.graph.models.Group physicalMailbox) {
		return physicalMailbox.id + "_" + di.getId();
	}

	/**
	 * Searches by guid across all discovery items and returns the owning item's id, or null when
	 * no mailbox is found.
	 */
	public Long detectSourceAccount (String itemGuid) throws Office365DiscoveryServiceException {
		try {
			final ExchangeMailbox  item = gr
				.getSingleByAttribute(ExchangeMailbox.class, null, "guid", itemGuid);
			return item != null ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * A null id returns null without a query, as does a missing mailbox or one with no discovery
	 * item.
	 */
	public Long detectSourceAccountByMailboxId(Long mailboxId) throws Office365DiscoveryServiceException {
		try {
			if (mailboxId == null) {
				return null;
			}

			final ExchangeMailbox item = gr
					.get(ExchangeMailbox.class, mailboxId);

			return item != null && item.getDiscoveryItem() != null ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public ExchangeMailbox  getMailboxByGuid(String guid) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(ExchangeMailbox.class, null, "guid", guid);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Delegates straight to the DAO, so unlike the other methods any failure reaches the caller
	 * unwrapped.
	 */
	public List<Pair<String, String>> getNamesByGuids(List<String> guids) {
		return exchangeMailboxDao.getNamesByGuids(guids);
	}

}
