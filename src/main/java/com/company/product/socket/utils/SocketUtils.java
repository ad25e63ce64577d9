package com.company.product.socket.utils;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

/**
 * JSON set-up of the proxy sockets (compact, with the server's type adapters).
 */
public final class SocketUtils {

    private static final Gson GSON = SerializationUtils.createGsonSerializer().create();

    private SocketUtils() {
    }

    public static Gson getSharedGsonInstance() {
        return GSON;
    }
}
