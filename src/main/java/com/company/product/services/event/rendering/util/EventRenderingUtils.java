package com.company.product.services.event.rendering.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.rendering.descriptor.ConditionDescriptor;
import com.company.product.services.i18n.keys.I18nKey;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers for event texts.
 */
public final class EventRenderingUtils {

	private EventRenderingUtils() {
	}

	/**
	 * The wording of an item's condition (normal, inaccessible, not found).
	 */
	public static I18nKey getConditionTitle(Hierarchical.CONDITION condition) {
		return ConditionDescriptor.render(condition);
	}

	/**
	 * An event text for places that show plain text or HTML: with html false, line breaks and
	 * paragraphs become new lines, links become "text (address)", other markup is dropped and
	 * entities are decoded. A link address given is appended.
	 */
	@N
	public static String renderEventText(@N String text, @N String linkUrl, boolean html) {
		if (text == null) {
			return null;
		}
		String result = text;
		if (!html) {
			result = result.replaceAll("(?i)<br\\s*/?>", "\n")
					.replaceAll("(?i)</p>", "\n")
					.replaceAll("(?is)<a\\s+[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", "$2 ($1)")
					.replaceAll("(?s)<[^>]+>", "");
			result = StringEscapeUtils.unescapeHtml4(result).trim();
		}
		if (linkUrl != null && !linkUrl.isEmpty()) {
			result = html ? result + " <a href=\"" + StringEscapeUtils.escapeHtml4(linkUrl) + "\">" + StringEscapeUtils.escapeHtml4(linkUrl) + "</a>" : result + " (" + linkUrl + ")";
		}
		return result;
	}
}
