package com.company.product.services.i18n;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.keys.Capitalize;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.Join;
import com.company.product.services.i18n.keys.LangKey;
import com.company.product.services.i18n.keys.Lowercase;
import com.company.product.services.i18n.keys.Prefix;
import com.company.product.services.i18n.keys.PrettyDate;
import com.company.product.services.i18n.keys.RemoveLastDots;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The server's messages: texts of the bundle "i18n/messages" (messages.properties and its
 * language variants on the class path), formatted with java.text.MessageFormat ({0}, {1}, ...).
 * get renders in the current language (the setting "system.lang", English unless set),
 * getEnglish always in English (logs and event copies kept in English). Arguments that are keys
 * or key wrappers (Capitalize, Lowercase, Prefix, RemoveLastDots, PrettyDate, Join) are rendered
 * in the same language. A key the bundle lacks renders as the key itself followed by its
 * arguments, so nothing is lost.
 */
public final class Lang {

	public static final String BUNDLE = "i18n/messages";

	private static volatile Locale currentLocale = Locale.ENGLISH;

	private static final ConcurrentHashMap<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

	private Lang() {
	}

	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Sets the language messages are rendered in; a blank tag means English.
	 */
	public static void setCurrentLanguage(@N String languageTag) {
		currentLocale = StringUtils.isBlank(languageTag) ? Locale.ENGLISH : Locale.forLanguageTag(languageTag.trim().replace('_', '-'));
	}

	public static String get(String key, Object... arguments) {
		return getRaw(key, false, renderArguments(arguments, false));
	}

	public static String getEnglish(String key, Object... arguments) {
		return getRaw(key, true, renderArguments(arguments, true));
	}

	/**
	 * Renders a key, a key wrapper or any other value (through toString) in the current
	 * language.
	 */
	public static String getString(@N Object keyOrText) {
		Object rendered = render(keyOrText, false);
		return rendered == null ? null : String.valueOf(rendered);
	}

	public static String getEnglishString(@N Object keyOrText) {
		Object rendered = render(keyOrText, true);
		return rendered == null ? null : String.valueOf(rendered);
	}

	public static I18nKey toKey(String key, Object... arguments) {
		return new LangKey(key, arguments);
	}

	public static Capitalize capitalize(String key, Object... arguments) {
		return new Capitalize(toKey(key, arguments));
	}

	public static Lowercase lowercase(Object key) {
		return new Lowercase(key);
	}

	public static RemoveLastDots removeLastDots(String key, Object... arguments) {
		return new RemoveLastDots(toKey(key, arguments));
	}

	public static Prefix prefix(String key, Object... arguments) {
		return new Prefix("", toKey(key, arguments));
	}

	public static PrettyDate prettyDate(DateTime date, String format, String formatEnglish) {
		return new PrettyDate(date, format, formatEnglish);
	}

	public static Join join(List<Object> list, String separator) {
		return new Join(list, separator);
	}

	/**
	 * The text of a key with arguments that are already rendered.
	 */
	public static String getRaw(String key, boolean english, Object... renderedArguments) {
		String pattern = lookup(BUNDLE, key, english ? Locale.ENGLISH : currentLocale);
		return format(key, pattern, english ? Locale.ENGLISH : currentLocale, renderedArguments);
	}

	/**
	 * Looks a key up in a bundle (null when absent).
	 */
	@N
	static String lookup(String bundleName, @N String key, Locale locale) {
		if (key == null) {
			return null;
		}
		ResourceBundle bundle = bundle(bundleName, locale);
		if (bundle == null) {
			return null;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	static String format(@N String key, @N String pattern, Locale locale, Object... renderedArguments) {
		Object[] args = renderedArguments == null ? new Object[0] : renderedArguments;
		if (pattern == null) {
			if (args.length == 0) {
				return String.valueOf(key);
			}
			StringBuilder sb = new StringBuilder(String.valueOf(key));
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
		if (args.length == 0 && !pattern.contains("{")) {
			return pattern;
		}
		try {
			return new MessageFormat(pattern, locale).format(args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	@N
	private static ResourceBundle bundle(String bundleName, Locale locale) {
		String cacheKey = bundleName + "|" + locale.toLanguageTag();
		ResourceBundle cached = BUNDLES.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, Lang.class.getClassLoader(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			BUNDLES.put(cacheKey, bundle);
			return bundle;
		} catch (MissingResourceException e) {
			return null;
		}
	}

	static Object[] renderArguments(@N Object[] arguments, boolean english) {
		if (arguments == null) {
			return new Object[0];
		}
		Object[] rendered = new Object[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			rendered[i] = render(arguments[i], english);
		}
		return rendered;
	}

	/**
	 * Renders a key or key wrapper; any other value is returned unchanged (so numbers and dates
	 * keep MessageFormat's formatting).
	 */
	@N
	static Object render(@N Object arg, boolean english) {
		if (arg instanceof RemoveLastDots removeLastDots) {
			return removeTrailingDots(renderKey(removeLastDots.getKey(), english));
		} else if (arg instanceof PrettyDate prettyDate) {
			return formatDate(prettyDate.getDate(), english ? prettyDate.getFormatEnglish() : prettyDate.getFormat(), english);
		} else if (arg instanceof Capitalize capitalize) {
			return StringUtils.capitalize(renderKey(capitalize.getKey(), english));
		} else if (arg instanceof Prefix prefix) {
			return prefix.getText() + renderKey(prefix.getKey(), english);
		} else if (arg instanceof Join join) {
			List<String> items = new ArrayList<>();
			if (join.getList() != null) {
				for (Object item : join.getList()) {
					items.add(String.valueOf(render(item, english)));
				}
			}
			return String.join(join.getSeparator() == null ? "" : join.getSeparator(), items);
		} else if (arg instanceof Lowercase lowercase) {
			Object rendered = render(lowercase.getKey(), english);
			return rendered == null ? null : String.valueOf(rendered).toLowerCase(english ? Locale.ENGLISH : currentLocale);
		} else if (arg instanceof I18nKey key) {
			return renderKey(key, english);
		}
		return arg;
	}

	private static String renderKey(@N I18nKey key, boolean english) {
		if (key == null) {
			return "";
		}
		Object[] args = renderArguments(key.arguments(), english);
		return english ? key.getEnglish(args) : key.get(args);
	}

	private static String removeTrailingDots(String text) {
		String result = text;
		while (result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private static String formatDate(@N DateTime date, @N String format, boolean english) {
		if (date == null) {
			return "";
		}
		if (format == null) {
			return date.toString();
		}
		return DateTimeFormat.forPattern(format).withLocale(english ? Locale.ENGLISH : currentLocale).print(date);
	}
}
