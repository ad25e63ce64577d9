/*
 * Converts between service models and console API DTOs in both directions, mostly by copying
 * fields one to one and by matching enums by constant name through the convertTo overloads.
 * Enum.valueOf throws IllegalArgumentException when the target enum lacks a name, and only
 * readFlag catches its own failures, so a mismatch in the other conversions reaches the caller.
 * Where a null input is accepted, single-value converters answer null or a given default, while
 * the builders of sets, lists and maps answer an empty one. Schedule conversions add values
 * derived from the current time, and transporter capabilities are read from RuntimeInfo by
 * reflection.
 */
package com.company.product.services.core.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.core.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.schedule.model.Schedule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Conversions between the service models and the DTOs of the console API: enums of one side to
 * the same-named constant of the other, schedules, operation checks, lock reasons and transporter
 * capabilities.
 */
@Service
public class DtoHelperService {

	/**
	 * The constant of the target enum with the same name as the value (null for null).
	 */
	@N
	public static <E extends Enum<E>> E convertTo(Class<E> targetClass, @N Enum<?> value) {
		// Enum.valueOf throws IllegalArgumentException when the target enum has no constant of
		// that name; it is not caught here.
		return value == null ? null : Enum.valueOf(targetClass, value.name());
	}

	/**
	 * Like convertTo, with a default for a null value.
	 */
	public static <E extends Enum<E>> E convertTo(Class<E> targetClass, @N Enum<?> value, E defaultValue) {
		// The default applies only to a null value; a non-null value without a same-named constant
		// still throws.
		return value == null ? defaultValue : Enum.valueOf(targetClass, value.name());
	}

	/**
	 * Each value converted to the same-named constant of the target enum, in order.
	 */
	public static <E extends Enum<E>> Set<E> convertTo(Class<E> targetClass, @N Collection<? extends Enum<?>> values) {
		// A LinkedHashSet keeps first-occurrence order and drops repeats, so [A, null, A, B]
		// becomes {A, B}; null entries are skipped and a null collection gives an empty set.
		Set<E> result = new LinkedHashSet<>();
		if (values != null) {
			for (Enum<?> value : values) {
				if (value != null) {
					result.add(Enum.valueOf(targetClass, value.name()));
				}
			}
		}
		return result;
	}

	/**
	 * The constant of the target enum with this name (null for null).
	 */
	@N
	public static <E extends Enum<E>> E convertTo(Class<E> targetClass, @N String name) {
		return name == null ? null : Enum.valueOf(targetClass, name);
	}

	/**
	 * The constants of the target enum with these names, in order (null for null).
	 */
	@N
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> E[] convertTo(Class<E> targetClass, @N String[] names) {
		if (names == null) {
			return null;
		}
		// A generic E[] cannot be created with new, so the array is made by reflection from the
		// target class; null names stay null through the single-name overload.
		E[] result = (E[]) java.lang.reflect.Array.newInstance(targetClass, names.length);
		for (int i = 0; i < names.length; i++) {
			result[i] = convertTo(targetClass, names[i]);
		}
		return result;
	}

	/**
	 * Copies a stored schedule for the console and adds two values the model does not hold: the
	 * zone's offset at this moment in milliseconds, which shifts with daylight saving, and the
	 * next run after now in epoch milliseconds.
	 */
	@N
	public static ScheduleDto create(@N Schedule schedule) {
		if (schedule == null) {
			return null;
		}
		DateTime next = schedule.getNextRun(DateTime.now());
		return new ScheduleDto().setUuid(schedule.getUuid())
				.setName(schedule.getName())
				.setType(schedule.getType())
				.setStartTime(schedule.getStartTime())
				.setEndTime(schedule.getEndTime())
				.setEvery(schedule.getEvery())
				.setEveryType(schedule.getEveryType())
				.setOn(schedule.getOn())
				.setTimezone(schedule.getTimezone())
				.setTimezoneOffsetMs(schedule.getDateTimeZone().getOffset(DateTime.now()))
				.setMonthlyEveryType(schedule.getMonthlyEveryType())
				.setDayOfWeek(schedule.getDayOfWeek())
				.setDayOfMonth(schedule.getDayOfMonth())
				.setMonth(schedule.getMonth())
				.setEffectiveDate(schedule.getEffectiveDate() == null ? null : schedule.getEffectiveDate().getMillis())
				.setTriggerEvents(schedule.getTriggerEvents())
				.setTriggerRunType(schedule.getTriggerRunType())
				.setTriggerItem(schedule.getTriggerItem())
				.setTriggerItemSchedule(schedule.getTriggerItemSchedule())
				.setNextRun(next == null ? null : next.getMillis());
	}

	/**
	 * The reverse copy: nextRun and timezoneOffsetMs of the DTO are not read back, and the
	 * effective date in epoch milliseconds becomes a DateTime in the default zone.
	 */
	@N
	public static Schedule create(@N ScheduleDto dto) {
		if (dto == null) {
			return null;
		}
		return new Schedule().setUuid(dto.getUuid())
				.setName(dto.getName())
				.setType(dto.getType())
				.setStartTime(dto.getStartTime())
				.setEndTime(dto.getEndTime())
				.setEvery(dto.getEvery())
				.setEveryType(dto.getEveryType())
				.setOn(dto.getOn())
				.setTimezone(dto.getTimezone())
				.setMonthlyEveryType(dto.getMonthlyEveryType())
				.setDayOfWeek(dto.getDayOfWeek())
				.setDayOfMonth(dto.getDayOfMonth())
				.setMonth(dto.getMonth())
				.setEffectiveDate(dto.getEffectiveDate() == null ? null : new DateTime(dto.getEffectiveDate()))
				.setTriggerEvents(dto.getTriggerEvents())
				.setTriggerRunType(dto.getTriggerRunType())
				.setTriggerItem(dto.getTriggerItem())
				.setTriggerItemSchedule(dto.getTriggerItemSchedule());
	}

	/**
	 * A job's schedule as the console shows it; withNextRun adds the planned next run.
	 */
	@N
	public static ScheduleDto createFromJobSchedule(@N JobScheduleProperties jobSchedule, boolean withNextRun) {
		if (jobSchedule == null) {
			return null;
		}
		DateTimeZone zone;
		try {
			// DateTimeZone.forID throws IllegalArgumentException for an unknown ID; the fallback
			// zone is used only for the offset, while the stored timezone string is still passed
			// through unchanged.
			zone = jobSchedule.getTimezone() == null ? DateTimeZone.getDefault() : DateTimeZone.forID(jobSchedule.getTimezone());
		} catch (IllegalArgumentException e) {
			zone = DateTimeZone.getDefault();
		}
		// With withNextRun false, getNextRun is not called and the DTO's nextRun stays null.
		DateTime next = withNextRun ? jobSchedule.getNextRun() : null;
		// A null enabled flag counts as enabled, so only an explicit false shows the schedule as
		// disabled.
		return new ScheduleDto().setName(jobSchedule.getScheduleName())
				.setType(jobSchedule.getType())
				.setStartTime(jobSchedule.getStartTime())
				.setEndTime(jobSchedule.getEndTime())
				.setEvery(jobSchedule.getEvery())
				.setEveryType(jobSchedule.getEveryType())
				.setOn(jobSchedule.getOn())
				.setTimezone(jobSchedule.getTimezone())
				.setTimezoneOffsetMs(zone.getOffset(DateTime.now()))
				.setMonthlyEveryType(jobSchedule.getMonthlyEveryType())
				.setDayOfWeek(jobSchedule.getDayOfWeek())
				.setDayOfMonth(jobSchedule.getDayOfMonth())
				.setMonth(jobSchedule.getMonth())
				.setEffectiveDate(jobSchedule.getEffectiveDate() == null ? null : jobSchedule.getEffectiveDate().getMillis())
				.setTriggerEvents(jobSchedule.getTriggerEvents())
				.setTriggerRunType(jobSchedule.getTriggerRunType())
				.setTriggerItem(jobSchedule.getTriggerItem())
				.setTriggerItemSchedule(jobSchedule.getTriggerItemSchedule())
				.setEnabled(jobSchedule.getEnabled() == null || jobSchedule.getEnabled())
				.setNextRun(next == null ? null : next.getMillis());
	}

	/**
	 * A policy (rule group) as the console shows it, rules in position order.
	 */
	@N
	public static PolicyRuleGroupDto createPolicyRuleGroupDto(@N PolicyRuleGroup group) {
		if (group == null) {
			return null;
		}
		List<PolicyRuleGroupDto.PolicyRuleDto> rules = new ArrayList<>();
		if (group.getPolicyRules() != null) {
			// The rules are copied before sorting so the group's own collection is not reordered;
			// rules without a position go last, so positions 2, null, 1 come out as 1, 2, null.
			List<PolicyRule> sorted = new ArrayList<>(group.getPolicyRules());
			sorted.sort(java.util.Comparator.comparing(PolicyRule::getPosition, java.util.Comparator.nullsLast(Integer::compareTo)));
			for (PolicyRule rule : sorted) {
				// Rule enums are sent as constant names through name(), a null enum giving a null
				// string.
				rules.add(new PolicyRuleGroupDto.PolicyRuleDto().setId(rule.getId())
						.setType(name(rule.getType()))
						.setCondition(name(rule.getCondition()))
						.setCriteria(rule.getCriteria())
						.setSecondCondition(name(rule.getSecondCondition()))
						.setSecondCriteria(rule.getSecondCriteria())
						.setSizeType(name(rule.getSizeType()))
						.setSize(rule.getSize())
						.setPowerState(name(rule.getPowerState()))
						.setLocationType(name(rule.getLocationType()))
						.setLocationTargetVid(rule.getLocationTargetVid())
						.setPosition(rule.getPosition()));
			}
		}
		// The group condition is the one value mapped through convertTo, so a name missing from
		// PolicyRuleGroupDto.CONDITION throws; the hypervisor type is passed as a plain name.
		return new PolicyRuleGroupDto().setId(group.getId())
				.setCondition(convertTo(PolicyRuleGroupDto.CONDITION.class, group.getCondition()))
				.setHvType(name(group.getHvType()))
				.setMonitoring(group.getMonitoring())
				.setRules(rules);
	}

	@N
	private static String name(@N Enum<?> value) {
		return value == null ? null : value.name();
	}

	/**
	 * The journal points of a real-time replica, as the console lists them.
	 */
	public static List<RealtimeRecoveryPointDto> createRealtimeRecoveryPointDtos(@N List<JournalRecoveryPoint> points) {
		// A null list gives an empty list; the points keep their order.
		List<RealtimeRecoveryPointDto> dtos = new ArrayList<>();
		if (points != null) {
			for (JournalRecoveryPoint point : points) {
				dtos.add(new RealtimeRecoveryPointDto().setUuid(point.getUuid())
						.setTimestamp(point.getTimestamp())
						.setJournalExtentId(point.getJournalExtentId())
						.setDescription(point.getDescription()));
			}
		}
		return dtos;
	}

	/**
	 * The answer to an operation check: the blocking items and the owning job. It may go ahead
	 * when nothing blocks it.
	 */
	public OperationCheckResponseDto create(@N Collection<? extends Identifiable> blockingItems, @N Job owningJob) {
		// Delegates with no checked item, so the response's checkedItem is null.
		return create(null, blockingItems, owningJob);
	}

	public OperationCheckResponseDto create(@N Identifiable checkedItem, @N Collection<? extends Identifiable> blockingItems, @N Job owningJob) {
		List<OperationCheckResponseDto.ItemDto> items = new ArrayList<>();
		if (blockingItems != null) {
			for (Identifiable item : blockingItems) {
				items.add(toItemDto(item));
			}
		}
		// canProceed depends only on the blocking items: a null or empty collection lets the
		// operation proceed whatever the owning job is.
		return new OperationCheckResponseDto().setCheckedItem(checkedItem == null ? null : toItemDto(checkedItem))
				.setBlockingItems(items)
				.setOwningJob(owningJob == null ? null : toItemDto(owningJob))
				.setCanProceed(items.isEmpty());
	}

	private static OperationCheckResponseDto.ItemDto toItemDto(Identifiable item) {
		String vid;
		try {
			// Any RuntimeException from InventoryTypeService.toVid leaves the vid null instead of
			// failing the whole response; the item's name is still filled in.
			vid = InventoryTypeService.toVid(item);
		} catch (RuntimeException e) {
			vid = null;
		}
		return new OperationCheckResponseDto.ItemDto(vid, item.getName());
	}

	/**
	 * The reasons an item is locked, as API constants (empty when not locked).
	 */
	public Collection<ApiConstants.LOCK_REASON> getLockReasons(@N LockedStatus lockedStatus) {
		// Each reason maps to the API constant of the same name; repeats and null entries are
		// dropped, and a reason with no API counterpart throws IllegalArgumentException.
		Set<ApiConstants.LOCK_REASON> reasons = new LinkedHashSet<>();
		if (lockedStatus != null && lockedStatus.getLockReasons() != null) {
			for (LockingConstants.LOCK_REASON reason : lockedStatus.getLockReasons()) {
				if (reason != null) {
					reasons.add(Enum.valueOf(ApiConstants.LOCK_REASON.class, reason.name()));
				}
			}
		}
		return reasons;
	}

	/**
	 * What a transporter can do: each capability constant is read from the runtime info flag of
	 * the same name ("MS_HYPERV_SUPPORT" from msHypervSupport); capabilities with no flag are
	 * false. Empty for a missing transporter or one not discovered yet.
	 */
	public Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(@N TransporterHost transporterHost) {
		// The EnumMap iterates in the enum's declaration order; once runtime info exists, every
		// capability gets an entry, true or false.
		Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> caps = new EnumMap<>(ApiConstants.TRANSPORTER_CAPABILITY_TYPE.class);
		RuntimeInfo runtimeInfo = transporterHost == null ? null : transporterHost.getRuntimeInfo();
		if (runtimeInfo == null) {
			return caps;
		}
		for (ApiConstants.TRANSPORTER_CAPABILITY_TYPE capability : ApiConstants.TRANSPORTER_CAPABILITY_TYPE.values()) {
			// Underscores are removed and readFlag compares ignoring case, so MS_HYPERV_SUPPORT
			// becomes MSHYPERVSUPPORT and matches a field named msHypervSupport.
			caps.put(capability, readFlag(runtimeInfo, capability.name().replace("_", "")));
		}
		return caps;
	}

	/**
	 * Scans only the fields declared on RuntimeInfo itself, not inherited ones, and reads the
	 * first boolean or Boolean field whose name matches; a null Boolean, no matching field or an
	 * access failure all read as false.
	 */
	private static boolean readFlag(RuntimeInfo runtimeInfo, String normalizedName) {
		for (Field field : RuntimeInfo.class.getDeclaredFields()) {
			if ((field.getType() == boolean.class || field.getType() == Boolean.class) && field.getName().equalsIgnoreCase(normalizedName)) {
				try {
					// Needed so that private fields can be read by reflection.
					field.setAccessible(true);
					Object value = field.get(runtimeInfo);
					return Boolean.TRUE.equals(value);
				} catch (IllegalAccessException e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * A Microsoft 365 permission grant request of the console as the service takes it; the enums
	 * are matched by constant name.
	 */
	public com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest create(
			@N com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto dto) {
		if (dto == null) {
			return null;
		}
		// The discovery services go through the set overload of convertTo, so nulls and repeats
		// are dropped in first-seen order before the list is built.
		List<com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE> services =
				new ArrayList<>(convertTo(com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE.class,
						dto.getDiscoveryServices()));
		return new com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest()
				.setName(dto.getName())
				.setTenantId(dto.getTenantId())
				.setClientId(dto.getClientId())
				.setAuthType(convertTo(com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest.OFFICE365_AUTH_TYPE.class,
						dto.getAuthType()))
				.setClientSecret(dto.getClientSecret())
				.setClientCertificateVid(dto.getClientCertificateVid())
				.setDiscoveryServices(services)
				.setAccessToken(dto.getAccessToken())
				.setVid(dto.getVid());
	}

	/**
	 * The outcome of a Microsoft 365 permission grant for the console.
	 */
	public com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto create(
			@N com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse response) {
		if (response == null) {
			return null;
		}
		// A field-by-field copy; nothing is derived or checked, so the success flag and error
		// message reach the console as the service set them.
		return new com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto()
				.setSuccessful(response.isSuccessful())
				.setErrorMessage(response.getErrorMessage())
				.setName(response.getName())
				.setTenantId(response.getTenantId())
				.setClientId(response.getClientId())
				.setClientSecret(response.getClientSecret())
				.setClientCertificateVid(response.getClientCertificateVid())
				.setClientCertificateName(response.getClientCertificateName());
	}
}
