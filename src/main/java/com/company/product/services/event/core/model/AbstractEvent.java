/*
 * Base for events that carry a localized title and description, an English copy of each, and a
 * transient flag. setL7Title and setL7Description resolve one message key twice, once in the
 * current language and once in English. Before each resolution, processArguments turns wrapper
 * arguments (nested keys, pretty dates, capitalize, lowercase, prefix, join, remove-last-dots)
 * into text in that same language. The static helpers build these wrappers through Lang so
 * subclasses can pass them as arguments. toString and toEnglishString print the two language
 * variants.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.Capitalize;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.Join;
import com.company.product.services.i18n.keys.LangKey;
import com.company.product.services.i18n.keys.Lowercase;
import com.company.product.services.i18n.keys.Prefix;
import com.company.product.services.i18n.keys.PrettyDate;
import com.company.product.services.i18n.keys.RemoveLastDots;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.StreamSupport;

import org.joda.time.DateTime;

public abstract class AbstractEvent implements BasicEvent, TitleAware, DescriptionAware, TransientAware {

	private String title;
	private String description;
	/**
	 * Only setL7Title writes title and titleEnglish, always together, and setL7Description does
	 * the same for the description pair.
	 */
	private String titleEnglish;
	private String descriptionEnglish;
	/**
	 * Boolean rather than boolean, so it stays null until setTransient is called; subclasses read
	 * it directly in their toString methods.
	 */
	protected Boolean isTransient;

	public String getTitle() {
		return title;
	}

	public BasicEvent setL7Title(String key, Object... arguments) {
		// Arguments are processed once per language, so nested keys and dates inside them come out
		// in the same language as the outer text.
		this.title = Lang.get(key, processArguments(arguments, false));
		this.titleEnglish = Lang.getEnglish(key, processArguments(arguments, true));
		return this;
	}

	public String getDescription() {
		return description;
	}

	public BasicEvent setL7Description(String key, Object... arguments) {
		this.description = Lang.get(key, processArguments(arguments, false));
		this.descriptionEnglish = Lang.getEnglish(key, processArguments(arguments, true));
		return this;
	}

	public String getEnglishDescription() {
		return descriptionEnglish;
	}

	public String getEnglishTitle() {
		return titleEnglish;
	}

	/**
	 * A null or empty string gives "". A string ending in a dot loses that one dot, so "Disk
	 * full." becomes "Disk full". The result is wrapped in the common.reason key and left
	 * unresolved, so it can be passed as an argument and rendered in both languages.
	 */
	public Object getReason(Object description) {
		if (description == null || (description instanceof String && ((String) description).isEmpty())) {
			return "";
		}
		if (description instanceof String && ((String) description).endsWith(".")) {
			description = ((String) description).substring(0, ((String) description).length() - 1);
		}
		return i18nKey("common.reason", description);
	}

	public String getReason(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		// A null throwable gives "", but a throwable whose message is null gives null.
		return throwable.getMessage() == null ? null : Utils.getDescription(throwable);
	}

	public String toItemLink(Identifiable item) {
		// Resolved right away in the current language only, so it has no English counterpart.
		return Lang.get("common.itemLink", InventoryTypeService.toVid(item), item.getName());
	}

	protected Object getInitiatorTitle(AbstractRequest.INITIATOR initiator) {
		String key;

		// SCHEDULE and SYSTEM share the automatic key, and any other initiator throws. A null
		// initiator throws NullPointerException from the switch.
		switch (initiator) {
		case SCHEDULE:
		case SYSTEM:
			key = "common.started.reason.auto";
			break;
		case USER:
			key = "common.started.reason.user";
			break;
		default:
			throw new FeatureNotSupportedException("unsupported initiator: " + initiator);
		}

		return i18nKey(key);
	}

	public String getLearnMoreTitle() {
		return Lang.get("common.learn.more");
	}

	public String getViewDetailTitle() {
		return Lang.get("common.view.detail");
	}

	public String getDescriptionHtml() {
		return getDescription();
	}

	public BasicEvent setTransient(boolean isTransient) {
		this.isTransient = isTransient;
		return this;
	}

	public BasicEvent makeTransient() {
		return setTransient(true);
	}

	public Boolean getTransient() {
		return isTransient;
	}

	public Long getErrorCode() {
		// Derived from the hash of the fully qualified class name, so every instance of one class
		// shares the code. It fits in int range and can be negative.
		return Long.valueOf(getClass().getName().hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + "title='" + title + '\'' + ", description='" + description + '\'' + ", transient='" + isTransient + '\'' + '}';
	}

	public String toEnglishString() {
		return getClass().getSimpleName() + "{" + "title='" + titleEnglish + '\'' + ", description='" + descriptionEnglish + '\'' + ", transient='" + isTransient + '\'' + '}';
	}

	/**
	 * The checks run in order and the first match wins. Any argument that matches none of them,
	 * such as a number or a plain string, passes through unchanged.
	 */
	private Object[] processArguments(Object[] arguments, boolean isEnglish) {
		return Arrays.stream(arguments).map(arg -> {
			if (arg instanceof RemoveLastDots removeLastDots) {
				return StringUtils.removeLastDots(renderKey(isEnglish, removeLastDots.getKey()));
			} else if (arg instanceof PrettyDate prettyDate) {
				// The English pass uses the English format, and the other pass uses the localized
				// format.
				return RenderingUtils.prettyDate(isEnglish, prettyDate.getDate(), isEnglish ? prettyDate.getFormatEnglish() : prettyDate.getFormat());
			} else if (arg instanceof Capitalize capitalize) {
				return org.thymeleaf.util.StringUtils.capitalize(renderKey(isEnglish, capitalize.getKey()));
			} else if (arg instanceof Prefix prefixKey) {
				String prefix = prefixKey.getText();
				return prefix + renderKey(isEnglish, prefixKey.getKey());
			} else if (arg instanceof Join join) {
				// Only PrettyDate items in the list are formatted; every other item is joined as
				// it is.
				List<Object> list = StreamSupport.stream(join.getList().spliterator(), false).map(item -> {
					if (item instanceof PrettyDate date) {
						return RenderingUtils.prettyDate(isEnglish, date.getDate(), isEnglish ? date.getFormatEnglish() : date.getFormat());
					}
					return item;
				}).toList();
				return org.thymeleaf.util.StringUtils.join(list, join.getSeparator());
			} else if (arg instanceof Lowercase lowercase) {
				// A Capitalize key is capitalized and then fully lowercased. Any other key is cast
				// to LangKey and must be one.
				Object key = lowercase.getKey();
				if (key instanceof Capitalize capitalize) {
					return org.thymeleaf.util.StringUtils.capitalize(renderKey(isEnglish, capitalize.getKey())).toLowerCase();
				}
				return renderKey(isEnglish, (LangKey) key).toLowerCase();
			} else if (arg instanceof I18nKey i18nKey) {
				return renderKey(isEnglish, i18nKey);
			}
			return arg;
		}).toArray();
	}

	private String renderKey(boolean isEnglish, I18nKey arg) {
		I18nKey key = arg;
		// Recurses through processArguments on the key's own arguments with the same language
		// flag, so keys nested to any depth render consistently.
		return isEnglish ? key.getEnglish(processArguments(key.arguments(), true)) : key.get(processArguments(key.arguments(), false));
	}

	/**
	 * Returns an unresolved key; it is rendered only later, when processArguments or Lang handles
	 * it.
	 */
	protected static I18nKey i18nKey(String key, Object... arguments) {
		return Lang.toKey(key, arguments);
	}

	protected static Prefix prefix(Object key) {
		// The argument must be a LangKey; its key and arguments are reused to build the Prefix.
		LangKey langKey = (LangKey) key;
		return Lang.prefix(langKey.key(), langKey.arguments());
	}

	protected static PrettyDate prettyDate(DateTime date, String format, String formatEnglish) {
		return Lang.prettyDate(date, format, formatEnglish);
	}

	protected static Capitalize capitalize(String key, Object... arguments) {
		return Lang.capitalize(key, arguments);
	}

	protected static RemoveLastDots removeLastDots(String key, Object... arguments) {
		return Lang.removeLastDots(key, arguments);
	}

	protected static RemoveLastDots removeLastDots(I18nKey key) {
		// Rebuilds the wrapper from an existing key, which must be a LangKey.
		LangKey langKey = (LangKey) key;
		return Lang.removeLastDots(langKey.key(), langKey.arguments());
	}

	protected static Join join(List<Object> list, String separator) {
		return Lang.join(list, separator);
	}
}
