// Stand-in for Backblaze B2 as the program's Backblaze discovery calls it: the account authorization
// (b2api/v2/b2_authorize_account, Basic authentication with an application key id and key) and the S3-compatible API the
// authorization names (bucket listing and object lock), over HTTPS with a self-signed certificate for 127.0.0.1 (its
// trust store: trustStore()), answered from the keys and buckets it was given, in memory. Point the program at it
// with -Dbackblaze.authorize.endpoint=authorizeUrl(). It is not part of the program.
package standins.backblaze;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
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
 * Answers the authorization and the S3-compatible bucket and object-lock calls from in-memory maps
 * on a loopback HTTPS port chosen at start, with one handler branching on the path.
 */
public final class BackblazeStandInServer {

	private final HttpsServer server;
	private final X509Certificate certificate;
	/** application key id -> {key, bucket the key is restricted to or ""}. */
	private final Map<String, String[]> keys = new ConcurrentHashMap<>();
	/** bucket name -> object lock enabled. */
	private final Map<String, Boolean> buckets = new TreeMap<>();

	public BackblazeStandInServer() throws Exception {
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

	public String authorizeUrl() {
		return url() + "/b2api/v2/b2_authorize_account";
	}

	private String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A PKCS12 trust store (password "changeit") holding this stand-in's certificate, written to the file. */
	public Path trustStore(Path file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("b2-stand-in", certificate);
		try (OutputStream out = Files.newOutputStream(file)) {
			store.store(out, "changeit".toCharArray());
		}
		return file;
	}

	public void stop() {
		server.stop(0);
	}

	/** An application key, restricted to one bucket when bucket is not null. */
	public void addKey(String keyId, String key, String bucket) {
		keys.put(keyId, new String[] {key, bucket == null ? "" : bucket});
	}

	public synchronized void addBucket(String name, boolean objectLock) {
		buckets.put(name, objectLock);
	}

	public synchronized void removeBucket(String name) {
		buckets.remove(name);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/b2api/v2/b2_authorize_account")) {
			String[] idAndKey = auth.startsWith("Basic ")
					? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[] {""};
			String[] key = keys.get(idAndKey[0]);
			if (key == null || idAndKey.length < 2 || !key[0].equals(idAndKey[1])) {
				send(exchange, 401, "application/json", "{\"status\":401,\"code\":\"unauthorized\",\"message\":\"\"}");
				return;
			}
			// The key id is returned as accountId and the token is fixed as t- plus the key id; a
			// key restricted to a bucket gets its bucketName but a null bucketId, where B2 fills
			// both.
			send(exchange, 200, "application/json", "{\"accountId\":\"" + idAndKey[0] + "\",\"authorizationToken\":\"t-" + idAndKey[0]
					+ "\",\"apiUrl\":\"" + url() + "\",\"downloadUrl\":\"" + url() + "\",\"s3ApiUrl\":\"" + url() + "\",\"allowed\":"
					+ "{\"bucketId\":null,\"bucketName\":" + (key[1].isEmpty() ? "null" : "\"" + key[1] + "\"")
					+ ",\"capabilities\":[\"listBuckets\",\"readFiles\",\"writeFiles\"],\"namePrefix\":null}}");
			return;
		}
		// the S3-compatible API, signed with the key id (Credential=KEYID/...)
		if (!keys.containsKey(auth.replaceAll(".*Credential=([^/]*)/.*", "$1"))) {
			send(exchange, 403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code><Message>Malformed Access Key Id</Message></Error>");
			return;
		}
		String ns = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
		synchronized (this) {
			if (path.equals("/")) {
				StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + ns + "><Owner><ID>b2</ID></Owner><Buckets>");
				buckets.keySet().forEach(b -> xml.append("<Bucket><Name>").append(b)
						.append("</Name><CreationDate>2024-01-01T00:00:00.000Z</CreationDate></Bucket>"));
				send(exchange, 200, "application/xml", xml.append("</Buckets></ListAllMyBucketsResult>").toString());
			} else if (Boolean.TRUE.equals(buckets.get(path.substring(1).replaceAll("/.*", "")))) {
				send(exchange, 200, "application/xml", "<ObjectLockConfiguration" + ns + "><ObjectLockEnabled>Enabled</ObjectLockEnabled>"
						+ "</ObjectLockConfiguration>");
			} else {
				send(exchange, 404, "application/xml", "<Error><Code>ObjectLockConfigurationNotFoundError</Code><Message>Object Lock "
						+ "configuration does not exist for this bucket</Message></Error>");
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
