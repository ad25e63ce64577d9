// Stand-in for the Nutanix Prism v2 REST client (no registry serves it): the in-memory inventory every cluster address
// starts with, and the accounts Prism accepts, read from the file standins/nutanix-inventory.txt (stubs/standins).
package nutanix.v2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NutanixInventory {

	/** Classpath resource with the accounts and the objects of a cluster, one a line (format in the file). */
	public static final String INVENTORY_RESOURCE = "standins/nutanix-inventory.txt";

	private static final List<String[]> LINES = new ArrayList<>();

	static {
		try (InputStream in = NutanixInventory.class.getClassLoader().getResourceAsStream(INVENTORY_RESOURCE)) {
			if (in == null) {
				throw new IOException(INVENTORY_RESOURCE + " not on the class path");
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+");
				if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
					LINES.add(parts);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private NutanixInventory() {
	}

	/** Whether Prism accepts the user (any case) with this password. */
	static boolean accepts(String username, String password) {
		for (Map<String, String> account : of("Account", "")) {
			if (account.get("name").equalsIgnoreCase(username) && account.get("password").equals(password)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The objects of one type ("Cluster", "Host", "Container", "Network", "Vm") of the cluster at this address: their
	 * name and key=value attributes, "{host}" replaced by the first label of the address.
	 */
	public static List<Map<String, String>> of(String type, String address) {
		String shortName = address.toLowerCase(Locale.ROOT).split("\\.")[0];
		List<Map<String, String>> result = new ArrayList<>();
		for (String[] parts : LINES) {
			if (parts[0].equals(type)) {
				Map<String, String> attributes = new LinkedHashMap<>();
				attributes.put("name", decode(parts[1], shortName));
				for (int i = 2; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					attributes.put(parts[i].substring(0, eq), decode(parts[i].substring(eq + 1), shortName));
				}
				result.add(attributes);
			}
		}
		return result;
	}

	private static String decode(String value, String shortName) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8).replace("{host}", shortName);
	}
}
