package com.company.product.services.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ClassUtils;

/**
 * The beans implementing one integration interface, each serving one key (a hypervisor type, a
 * database type, an activity type...). A bean serves the key its class is named after: the key's
 * words, without underscores, form a word of the class name ("VmwareDiscoveryService" serves
 * VMWARE, "ActivityJobRunServiceIntegration" serves JOB_RUN, "H2ServiceIntegration" serves H2).
 * A key no bean is named after is served by the "Default..." bean, or by the only bean there is.
 */
public class IntegrationHolder<T> {

	/**
	 * Keys served by a bean named after another word: the embedded (INTERNAL) database is H2, the
	 * activity of backing up the product itself (BACKUP_SYSTEM) is the self backup's.
	 */
	private static final Map<String, String> ALIASES = Map.of("internal", "h2", "backupsystem", "selfbackup");

	private final List<T> integrations;
	private final Map<String, T> cache = new ConcurrentHashMap<>();

	public IntegrationHolder(Collection<T> integrations) {
		this.integrations = new ArrayList<>(integrations);
	}

	public Collection<T> getIntegrations() {
		return Collections.unmodifiableList(integrations);
	}

	public boolean isEmpty() {
		return integrations.isEmpty();
	}

	/**
	 * The integration serving the key, or null when none does.
	 */
	@N
	public T get(@N Object key) {
		if (key == null) {
			return getDefault();
		}
		String normalized = normalize(key);
		T cached = cache.get(normalized);
		if (cached != null) {
			return cached;
		}
		T found = findSpecific(normalized);
		if (found == null && ALIASES.containsKey(normalized)) {
			found = findSpecific(ALIASES.get(normalized));
		}
		if (found == null) {
			found = getDefault();
		}
		if (found == null) {
			found = findByTrailingWords(key);
		}
		if (found != null) {
			cache.put(normalized, found);
		}
		return found;
	}

	/**
	 * The hypervisor types some integration is named after.
	 */
	public Collection<Enum<?>> getIntegrationKeys() {
		List<Enum<?>> keys = new ArrayList<>();
		for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
			if (hvType != CommonConstants.HvType.NONE && findSpecific(normalize(hvType)) != null) {
				keys.add(hvType);
			}
		}
		return keys;
	}

	private static String normalize(Object key) {
		String text = key instanceof Enum<?> e ? e.name() : String.valueOf(key);
		return text.replace("_", "").replace("-", "").toLowerCase();
	}

	@N
	private T findSpecific(String normalizedKey) {
		T best = null;
		int bestScore = 0;
		int bestLength = Integer.MAX_VALUE;
		for (T integration : integrations) {
			String name = ClassUtils.getUserClass(integration).getSimpleName();
			int score = matchScore(name, normalizedKey);
			if (score > bestScore || (score == bestScore && score > 0 && name.length() < bestLength)) {
				best = integration;
				bestScore = score;
				bestLength = name.length();
			}
		}
		return best;
	}

	/**
	 * 2 when the class name starts with the key as a whole word, 1 when the key is a whole word
	 * inside it, 0 otherwise.
	 */
	private static int matchScore(String className, String normalizedKey) {
		String lower = className.toLowerCase();
		int from = 0;
		while (true) {
			int index = lower.indexOf(normalizedKey, from);
			if (index < 0) {
				return 0;
			}
			int end = index + normalizedKey.length();
			boolean startsWord = index == 0 || Character.isUpperCase(className.charAt(index)) || Character.isDigit(className.charAt(index));
			boolean endsWord = end == className.length() || Character.isUpperCase(className.charAt(end)) || Character.isDigit(className.charAt(end));
			if (startsWord && endsWord) {
				return index == 0 ? 2 : 1;
			}
			from = index + 1;
		}
	}

	/**
	 * For a key of several words that no bean is named after, when there is no default bean: the
	 * only bean named after the key's last words ("GlobalSearchRepositoryMiningIntegration" serves
	 * BACKUP_REPOSITORY), trying the longest tail first; null when none or several are.
	 */
	@N
	private T findByTrailingWords(Object key) {
		String text = key instanceof Enum<?> e ? e.name() : String.valueOf(key);
		String[] words = text.split("[_\\-]+");
		for (int first = 1; first < words.length; first++) {
			String tail = normalize(String.join("", java.util.Arrays.copyOfRange(words, first, words.length)));
			T match = null;
			int matches = 0;
			for (T integration : integrations) {
				if (matchScore(ClassUtils.getUserClass(integration).getSimpleName(), tail) > 0) {
					match = integration;
					matches++;
				}
			}
			if (matches == 1) {
				return match;
			}
			if (matches > 1) {
				return null;
			}
		}
		return null;
	}

	@N
	private T getDefault() {
		for (T integration : integrations) {
			if (ClassUtils.getUserClass(integration).getSimpleName().startsWith("Default")) {
				return integration;
			}
		}
		return integrations.size() == 1 ? integrations.get(0) : null;
	}
}
