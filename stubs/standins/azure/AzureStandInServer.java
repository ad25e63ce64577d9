// Stand-in for the Azure endpoints the program's Azure Blob discovery calls: the Microsoft identity platform's
// client-credential sign-in (/{tenant}/oauth2/v2.0/token), Azure Resource Manager (the subscription, its storage
// accounts and their keys) and the blob service (container listing, accounts by path: /{account}), over HTTPS with a
// self-signed certificate for 127.0.0.1 (its trust store: trustStore()), answered from the applications, storage
// accounts and containers it was given, in memory. Point the program at it with -Dazure.login.endpoint=url(),
// -Dazure.management.endpoint=url() and the setting system.azure.override.blob.endpoint=url()/%s.
// It is not part of the program.
package standins.azure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Answers every request through one handler that branches on the path, from in-memory maps, on a
 * loopback HTTPS port chosen at start.
 */
public final class AzureStandInServer {

	private final HttpsServer server;
	private final X509Certificate certificate;
	private final String subscription = UUID.randomUUID().toString();
	/** tenant/client id -> client secret. */
	private final Map<String, String> applications = new ConcurrentHashMap<>();
	/** storage account -> {kind, access tier}. */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	/** storage account -> container -> immutable storage with versioning. */
	private final Map<String, Map<String, Boolean>> containers = new ConcurrentHashMap<>();

	public AzureStandInServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keyPair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(keyPair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("stand-in", keyPair.getPrivate(), new char[0], new X509Certificate[] {certificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A PKCS12 trust store (password "changeit") holding this stand-in's certificate, written to the file. */
	public Path trustStore(Path file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("azure-stand-in", certificate);
		try (OutputStream out = Files.newOutputStream(file)) {
			store.store(out, "changeit".toCharArray());
		}
		return file;
	}

	public void stop() {
		server.stop(0);
	}

	/** An application registered in the tenant, with its client secret, holding a role on the subscription. */
	public void addApplication(String tenantId, String clientId, String secret) {
		applications.put(tenantId + "/" + clientId, secret);
	}

	public void addStorageAccount(String name, String kind, String accessTier) {
		accounts.put(name, new String[] {kind, accessTier});
		containers.putIfAbsent(name, new TreeMap<>());
	}

	public synchronized void addContainer(String account, String name, boolean immutable) {
		containers.get(account).put(name, immutable);
	}

	public synchronized void removeContainer(String account, String name) {
		containers.get(account).remove(name);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String subscriptionPath = "/subscriptions/" + subscription;
		// Tenant, grant type and scope are not checked, only client id and secret, and the token
		// is a random base64url string rather than the signed JWT the identity platform issues.
		if (path.endsWith("/oauth2/v2.0/token")) {
			Map<String, String> form = new HashMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String secret = applications.get(path.split("/")[1] + "/" + form.get("client_id"));
			if (secret == null || !secret.equals(form.get("client_secret"))) {
				send(exchange, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client"
						+ " secret provided.\",\"error_codes\":[7000215]}");
				return;
			}
			send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"ext_expires_in\":3600,\"access_token\":\""
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)) + "\"}");
		} else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
			// Any header starting with Bearer passes unchecked, so blob requests signed with a
			// Shared Key, which the real blob service accepts, get 401 here.
			send(exchange, 401, "application/json", "{\"error\":{\"code\":\"AuthenticationFailed\",\"message\":\"no token\"}}");
		} else if (path.equals("/subscriptions") || path.equals(subscriptionPath)) {
			// The api-version query parameter, required by Resource Manager, is ignored on every
			// path.
			JsonObject sub = new JsonObject();
			sub.addProperty("id", subscriptionPath);
			sub.addProperty("subscriptionId", subscription);
			sub.addProperty("displayName", "Pay-As-You-Go");
			sub.addProperty("state", "Enabled");
			send(exchange, 200, "application/json", path.equals(subscriptionPath) ? sub.toString() : "{\"value\":[" + sub + "]}");
		} else if (path.equals(subscriptionPath + "/providers/Microsoft.Storage/storageAccounts")) {
			JsonArray value = new JsonArray();
			accounts.forEach((name, account) -> {
				JsonObject a = new JsonObject();
				// Every account gets resource group backup and location westeurope.
				a.addProperty("id", subscriptionPath + "/resourceGroups/backup/providers/Microsoft.Storage/storageAccounts/" + name);
				a.addProperty("name", name);
				a.addProperty("type", "Microsoft.Storage/storageAccounts");
				a.addProperty("location", "westeurope");
				a.addProperty("kind", account[0]);
				JsonObject properties = new JsonObject();
				properties.addProperty("accessTier", account[1]);
				properties.addProperty("provisioningState", "Succeeded");
				a.add("properties", properties);
				value.add(a);
			});
			send(exchange, 200, "application/json", "{\"value\":" + value + "}");
		} else if (path.endsWith("/listKeys")) {
			// Answers any method, though the real listKeys is a POST action, with a key that is
			// the Base64 of the request path.
			send(exchange, 200, "application/json", "{\"keys\":[{\"keyName\":\"key1\",\"permissions\":\"FULL\",\"value\":\""
					+ Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
		} else if (query.contains("comp=list") && containers.containsKey(path.replaceAll("^/([^/]*).*", "$1"))) {
			// Prefix, maxresults and marker are ignored: all containers come in one page with an
			// empty NextMarker and fixed Last-Modified and Etag.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ServiceEndpoint=\"" + url()
					+ path + "\"><Containers>");
			synchronized (this) {
				containers.get(path.replaceAll("^/([^/]*).*", "$1")).forEach((name, immutable) -> xml.append("<Container><Name>").append(name)
						.append("</Name><Properties><Last-Modified>Mon, 01 Jan 2024 00:00:00 GMT</Last-Modified><Etag>\"0x8D\"</Etag>")
						.append("<ImmutableStorageWithVersioningEnabled>").append(immutable).append("</ImmutableStorageWithVersioningEnabled>")
						.append("</Properties></Container>"));
			}
			send(exchange, 200, "application/xml", xml.append("</Containers><NextMarker /></EnumerationResults>").toString());
		} else {
			send(exchange, 404, "application/json", "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"" + path + "\"}}");
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
