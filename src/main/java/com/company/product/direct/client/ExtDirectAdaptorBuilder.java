package com.company.product.direct.client;

import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client of another server's RPC router (/c/router): {@link #build(Class)} gives an implementation
 * of an API interface whose calls are posted as Ext Direct requests
 * ({"action": interface simple name, "method", "data", "type":"rpc", "tid"}) and whose results are
 * read back with the server's Gson set-up. An exception answer is thrown as the first exception
 * type the interface method declares (made from the message) or as an IllegalStateException.
 * A connection that times out throws {@link RpcConnectTimeoutException}; a refused one
 * {@link RpcHttpHostConnectException}.
 */
public class ExtDirectAdaptorBuilder implements AutoCloseable {

    private final URI routerUri;
    private final String sid;
    private final String clientName;
    private final Map<String, String> headers;
    private final Duration readTimeout;
    private final HttpClient httpClient;
    private final Gson gson = SerializationUtils.createGsonSerializer().create();
    private final AtomicLong tid = new AtomicLong();

    /**
     * @param host           remote server
     * @param port           its HTTPS port
     * @param sid            session id sent with every call ("0" when none)
     * @param clientName     client name sent with every call (null for none)
     * @param headers        extra HTTP headers (null for none)
     * @param proxySelector  HTTP proxy selection (null for a direct connection)
     * @param connectTimeout connection timeout in ms
     * @param readTimeout    answer timeout in ms
     * @param sslContext     TLS set-up (null for the JVM's default trust)
     */
    public ExtDirectAdaptorBuilder(String host, int port, String sid, String clientName, Map<String, String> headers,
                                   ProxySelector proxySelector, int connectTimeout, int readTimeout, SSLContext sslContext) {
        this.routerUri = URI.create("https://" + host + ":" + port + "/c/router");
        this.sid = sid;
        this.clientName = clientName;
        this.headers = headers;
        this.readTimeout = Duration.ofMillis(readTimeout > 0 ? readTimeout : 120000);
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(connectTimeout > 0 ? connectTimeout : 5000))
                .followRedirects(HttpClient.Redirect.NEVER);
        if (proxySelector != null) {
            builder.proxy(proxySelector);
        }
        if (sslContext != null) {
            builder.sslContext(sslContext);
        }
        this.httpClient = builder.build();
    }

    /** An implementation of the API interface calling the remote server. */
    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiInterface) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "ExtDirect client of " + apiInterface.getSimpleName() + " at " + routerUri;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                };
            }
            return call(apiInterface.getSimpleName(), method, args);
        };
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[]{apiInterface}, handler);
    }

    private Object call(String action, Method method, Object[] args) throws Throwable {
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.addProperty("method", method.getName());
        JsonArray data = new JsonArray();
        if (args != null) {
            for (Object arg : args) {
                data.add(gson.toJsonTree(arg));
            }
        }
        request.add("data", data);
        request.addProperty("type", "rpc");
        request.addProperty("tid", tid.incrementAndGet());
        if (sid != null) {
            request.addProperty("sid", sid);
        }
        if (clientName != null) {
            request.addProperty("clientName", clientName);
        }

        HttpRequest.Builder httpRequest = HttpRequest.newBuilder(routerUri)
                .timeout(readTimeout)
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8));
        if (headers != null) {
            headers.forEach(httpRequest::header);
        }

        HttpResponse<String> httpResponse;
        try {
            httpResponse = httpClient.send(httpRequest.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpConnectTimeoutException e) {
            throw new RpcConnectTimeoutException("connection to " + routerUri.getHost() + ":" + routerUri.getPort() + " timed out", e);
        } catch (ConnectException e) {
            throw new RpcHttpHostConnectException("connection to " + routerUri.getHost() + ":" + routerUri.getPort() + " refused", e);
        } catch (HttpTimeoutException e) {
            throw new IOException("no answer from " + routerUri.getHost() + ":" + routerUri.getPort() + " in time", e);
        }
        if (httpResponse.statusCode() != 200) {
            throw new IOException("the remote router answered HTTP " + httpResponse.statusCode());
        }

        JsonElement answer = JsonParser.parseString(httpResponse.body());
        if (answer.isJsonArray()) {
            answer = answer.getAsJsonArray().get(0);
        }
        JsonObject response = answer.getAsJsonObject();
        if ("exception".equals(response.has("type") ? response.get("type").getAsString() : null)) {
            String message = response.has("message") && !response.get("message").isJsonNull()
                    ? response.get("message").getAsString() : "remote call failed";
            throw toDeclaredException(method, message);
        }
        if (method.getReturnType() == void.class) {
            return null;
        }
        JsonElement result = response.get("result");
        return result == null || result.isJsonNull() ? null : gson.fromJson(result, method.getGenericReturnType());
    }

    /** The first checked exception the method declares that can be made from a message. */
    private static Throwable toDeclaredException(Method method, String message) {
        for (Class<?> type : method.getExceptionTypes()) {
            try {
                Constructor<?> c = type.getConstructor(String.class);
                return (Throwable) c.newInstance(message);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // try the next declared type
            }
        }
        return new IllegalStateException(message);
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
