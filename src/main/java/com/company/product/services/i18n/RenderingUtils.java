package com.company.product.services.i18n;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.google.gson.Gson;

import com.company.product.dto.ImmutablePair;

/**
 * Rendering helpers that need the message bundle or the console's resources: masked secrets for
 * logs, percentages, plural texts, lists, schedule summaries, icons and JSON; the plain ones are
 * those of utils.RenderingUtils.
 */
public final class RenderingUtils {

	private static final Gson GSON = new Gson();
	private static final String ICONS = "resources/images/icons/";

	private RenderingUtils() {
	}

	/**
	 * Icon sizes of the console's resources.
	 */
	public enum ICON_SIZE {
		SZ_16(16),
		SZ_24(24),
		SZ_32(32);

		private final int pixels;

		ICON_SIZE(int pixels) {
			this.pixels = pixels;
		}

		public int getPixels() {
			return pixels;
		}
	}

	public static String ellipsis(@N String text, int maxLength) {
		return com.company.product.utils.RenderingUtils.ellipsis(text, maxLength);
	}

	public static String prettyEmpty(@N Object value) {
		return com.company.product.utils.RenderingUtils.prettyEmpty(value);
	}

	/**
	 * The name of an inventory object (or the text of any other value), or the text of emptyKey
	 * when there is none.
	 */
	public static String prettyEmpty(@N Object value, String emptyKey) {
		String text = value instanceof com.company.product.services.core.model.Identifiable identifiable
				? identifiable.getName() : (value == null ? null : String.valueOf(value));
		return text == null || text.isBlank() ? Lang.get(emptyKey) : text;
	}

	/**
	 * A value for logs with all but its first and last two characters masked ("ab****yz");
	 * short values are masked entirely.
	 */
	public static String obfuscate(@N Object value) {
		if (value == null) {
			return "null";
		}
		String text = String.valueOf(value);
		if (text.length() <= 6) {
			return "*".repeat(text.length());
		}
		return text.substring(0, 2) + "*".repeat(text.length() - 4) + text.substring(text.length() - 2);
	}

	/**
	 * A secret for logs: "null" when absent, else a fixed mask that does not reveal its length.
	 */
	public static String obfuscatePassword(@N Object secret) {
		return secret == null ? "null" : "********";
	}

	/**
	 * Formats an ICU message pattern (which may use "{0, plural, ...}") with the count, in the
	 * current language.
	 */
	public static String pluralFormat(String pattern, Number count) {
		return new com.ibm.icu.text.MessageFormat(pattern, Lang.getCurrentLocale()).format(new Object[] {count});
	}

	/**
	 * The items' texts joined with ", ".
	 */
	public static String prettyList(@N Collection<?> items) {
		if (items == null || items.isEmpty()) {
			return prettyEmpty(null);
		}
		List<String> texts = new ArrayList<>();
		for (Object item : items) {
			texts.add(String.valueOf(item));
		}
		return String.join(", ", texts);
	}

	/**
	 * JSON of the object (stored as custom info of events).
	 */
	public static String serialize(@N Object object) {
		return GSON.toJson(object);
	}

	/**
	 * A one-line summary of a schedule ("Daily at 10:00 (UTC+02:00)", "Every 2 hours", "After job
	 * X").
	 */
	public static String renderSchedule(@N ScheduleDto schedule, long timezoneOffsetMs, @N String triggerItemName, boolean english) {
		if (schedule == null || schedule.getType() == null) {
			return "";
		}
		String offset = renderOffset(timezoneOffsetMs);
		ScheduleConstants.ScheduleType type = schedule.getType();
		return switch (type) {
			case PERIODICALLY -> text(english, "common.schedule.summary.periodic", schedule.getEvery(), String.valueOf(schedule.getEveryType()).toLowerCase());
			case DAILY -> text(english, "common.schedule.summary.daily", schedule.getStartTime(), offset, schedule.getOn());
			case MONTHLY -> text(english, "common.schedule.summary.monthly", schedule.getStartTime(), offset,
					schedule.getMonthlyEveryType() != null ? schedule.getMonthlyEveryType() : schedule.getDayOfMonth());
			case TRIGGER -> text(english, "common.schedule.summary.trigger", triggerItemName == null ? prettyEmpty(null) : triggerItemName);
		};
	}

	private static String text(boolean english, String key, Object... arguments) {
		return english ? Lang.getEnglish(key, arguments) : Lang.get(key, arguments);
	}

	/**
	 * An inventory path (parent names of a machine) for display: separators "/" or "\\"
	 * normalized to " / ", empty segments dropped; null or blank gives the empty text.
	 */
	public static String renderDtoPath(@N String path) {
		if (path == null || path.isBlank()) {
			return "";
		}
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("[/\\\\]")) {
			if (!segment.isBlank()) {
				segments.add(segment.trim());
			}
		}
		return segments.isEmpty() ? path.trim() : String.join(" / ", segments);
	}

	/**
	 * The text with the HTML special characters escaped (null gives the empty text).
	 */
	public static String escapeHtml(@N String text) {
		return text == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(text);
	}

	private static String renderOffset(long offsetMs) {
		long minutes = Math.abs(offsetMs) / 60_000L;
		return String.format(Locale.ROOT, "UTC%s%02d:%02d", offsetMs < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	/**
	 * The icon of a tape storage (device or media pool, by device type).
	 */
	public static String getTapeTargetStorageIconPath(ICON_SIZE size, @N CommonConstants.TARGET_TAPE_STORAGE storage, @N TapeConstants.DEVICE_TYPE deviceType) {
		String name = storage == CommonConstants.TARGET_TAPE_STORAGE.TAPE_MEDIA_POOL ? "tape-media-pool"
				: deviceType == null ? "tape-device" : "tape-" + deviceType.name().toLowerCase().replace('_', '-');
		return ICONS + size.getPixels() + "/" + name + ".png";
	}

	/**
	 * The icon of a storage and its state position in the icon strip: 0 normal, 1 warning, 2
	 * inaccessible or error. The icon name comes from the resolver (by vid), or from the location
	 * when the resolver knows none.
	 */
	public static ImmutablePair<String, Integer> getStorageIconAndPos(ICON_SIZE size, String vid, @N Enum<?> state, Function<String, String> iconNameResolver,
			@N Object location) {
		String name = iconNameResolver.apply(vid);
		if (name == null) {
			name = location == null ? "storage" : "storage-" + String.valueOf(location).toLowerCase().replace('_', '-');
		}
		int position = 0;
		if (state != null) {
			position = switch (state.name()) {
				case "WARNING" -> 1;
				case "INACCESSIBLE", "ERROR" -> 2;
				default -> 0;
			};
		}
		return new ImmutablePair<>(ICONS + size.getPixels() + "/" + name + ".png", position);
	}
}
