package com.company.product.libs.proxmox.service.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * HTTPS session with the Proxmox VE API: signs in with user name and password (ticket plus CSRF
 * token) and sends requests. Proxmox servers present self-signed certificates, so the server
 * certificate is not checked against a trust store.
 */
public class ProxmoxConnection {

	private static volatile boolean debugMode;
	private static volatile boolean logPasswords;
	private static volatile LoggerWrapper logger;

	private static final char REPEAT_SEPARATOR = '\u0000';
	private static final int CONNECT_TIMEOUT_MS = 30_000;
	private static final int READ_TIMEOUT_MS = 300_000;

	private final String host;
	private final int port;
	private final String username;
	private final String password;
	private String ticket;
	private String csrfToken;

	public static void setDebugMode(boolean debugMode, boolean logPasswordsInDebugMode, LoggerWrapper loggerWrapper) {
		ProxmoxConnection.debugMode = debugMode;
		ProxmoxConnection.logPasswords = logPasswordsInDebugMode;
		ProxmoxConnection.logger = loggerWrapper;
	}

	public ProxmoxConnection(String host, Integer port, String username, String password) {
		this.host = host;
		this.port = port == null ? ProxmoxConstants.DEFAULT_PORT : port;
		this.username = username;
		this.password = password;
	}

	/**
	 * Gets a ticket; repeated calls are no-ops while signed in.
	 */
	public synchronized void login() throws ProxmoxException {
		if (ticket != null) {
			return;
		}
		ProxmoxHttpResponse response = send("POST", "/access/ticket",
				Map.of("username", username == null ? "" : username, "password", password == null ? "" : password), false);
		if (response.getStatusCode() == 401) {
			throw new AuthInvalidException(response.getReason());
		}
		checkStatus(response, "/access/ticket");
		JsonObject data = JsonParser.parseString(response.getBody()).getAsJsonObject().getAsJsonObject("data");
		if (data == null || !data.has("ticket")) {
			throw new AuthInvalidException("Proxmox sign-in returned no ticket");
		}
		ticket = data.get("ticket").getAsString();
		csrfToken = data.has("CSRFPreventionToken") ? data.get("CSRFPreventionToken").getAsString() : null;
	}

	public void logout() {
		ticket = null;
		csrfToken = null;
	}

	/**
	 * Sends a signed-in request. The answer is returned whatever its status.
	 */
	public ProxmoxHttpResponse request(String method, String path, Map<String, String> params) throws ProxmoxException {
		login();
		return send(method, path, params, true);
	}

	/**
	 * Sends a signed-in request and returns the "data" member of a successful answer.
	 */
	public JsonElement requestData(String method, String path, Map<String, String> params) throws ProxmoxException {
		ProxmoxHttpResponse response = request(method, path, params);
		checkStatus(response, path);
		JsonElement root = JsonParser.parseString(response.getBody() == null || response.getBody().isEmpty() ? "{}" : response.getBody());
		return root.isJsonObject() ? root.getAsJsonObject().get("data") : root;
	}

	/**
	 * Maps error statuses to the client's exceptions.
	 */
	public static void checkStatus(ProxmoxHttpResponse response, String path) throws ProxmoxException {
		int code = response.getStatusCode();
		if (code >= 200 && code < 300) {
			return;
		}
		String message = path + ": " + code + " " + response.getReason();
		switch (code) {
			case 401 -> throw new AuthInvalidException(message);
			case 403 -> throw new AccessForbiddenException(message);
			default -> throw new ProxmoxException(message);
		}
	}

	private ProxmoxHttpResponse send(String method, String path, Map<String, String> params, boolean signed) throws ProxmoxException {
		String query = encode(params);
		boolean inBody = "POST".equals(method) || "PUT".equals(method);
		String url = "https://" + host + ":" + port + ProxmoxConstants.API_BASE_PATH + path
				+ (!inBody && !query.isEmpty() ? "?" + query : "");
		debug(method + " " + url + (inBody && !"/access/ticket".equals(path) ? " " + query : ""));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			if (connection instanceof HttpsURLConnection https) {
				https.setSSLSocketFactory(trustAll().getSocketFactory());
				https.setHostnameVerifier((h, s) -> true);
			}
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			if (signed && ticket != null) {
				connection.setRequestProperty("Cookie", "PVEAuthCookie=" + ticket);
				if (!"GET".equals(method) && csrfToken != null) {
					connection.setRequestProperty("CSRFPreventionToken", csrfToken);
				}
			}
			if (inBody) {
				byte[] body = query.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			String reason = connection.getResponseMessage();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in == null ? "" : read(in);
			debug(status + " " + reason + " " + text);
			return new ProxmoxHttpResponse(status, errorReason(reason, status, text), text);
		} catch (UnknownHostException | ConnectException e) {
			throw new InvalidTargetHostException(host + ":" + port + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ProxmoxException(method + " " + path + ": " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Proxmox explains an error in the status line reason and, depending on the version and the
	 * proxy in between, in the body's "message"; both are kept.
	 */
	private static String errorReason(String reason, int status, String body) {
		String result = reason == null ? "" : reason;
		if (status >= 400 && body != null && body.startsWith("{")) {
			try {
				JsonElement message = JsonParser.parseString(body).getAsJsonObject().get("message");
				if (message != null && !message.isJsonNull() && !result.contains(message.getAsString().trim())) {
					result = result.isEmpty() ? message.getAsString().trim() : result + ": " + message.getAsString().trim();
				}
			} catch (RuntimeException e) {
				// not JSON after all: the status line reason stands
			}
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Key under which the index-th value of a parameter sent several times is put in a parameter map.
	 */
	public static String repeatedKey(String name, int index) {
		return index == 0 ? name : name + REPEAT_SEPARATOR + index;
	}

	private static String encode(Map<String, String> params) {
		StringJoiner joiner = new StringJoiner("&");
		if (params != null) {
			params.forEach((k, v) -> {
				if (v != null) {
					int sep = k.indexOf(REPEAT_SEPARATOR);
					String name = sep < 0 ? k : k.substring(0, sep);
					joiner.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8));
				}
			});
		}
		return joiner.toString();
	}

	private void debug(String text) {
		LoggerWrapper l = logger;
		if (debugMode && l != null) {
			if (!logPasswords && password != null && !password.isEmpty()) {
				text = text.replace(URLEncoder.encode(password, StandardCharsets.UTF_8), "***").replace(password, "***");
			}
			l.debug("[Proxmox " + host + "] " + text);
		}
	}

	private static SSLContext trustAll() throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			return context;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
