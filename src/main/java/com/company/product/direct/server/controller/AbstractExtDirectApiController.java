/*
 * Builds the Ext Direct API descriptor from the remoting registry and serves it as a script.
 * describeApi turns each action of a registry built from the application context into a JSON list
 * of method entries. getDescriptor wraps that JSON in a namespace declaration and an assignment,
 * then caches the text. handleGetIndex writes the cached text as UTF-8 with caching disabled.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.WrappedHttpResponseImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.ui.Model;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves the Ext Direct API descriptor (GET /c/api): a script that defines
 * {@code Ext.app.REMOTING_API} with every published action and its methods, each with its argument
 * count ("len") and, for methods taking uploaded files, "formHandler": true.
 */
public abstract class AbstractExtDirectApiController {

    /** Router URL, relative to the pages under /c/. */
    public static final String ROUTER_URL = "router";
    /**
     * Together these give the script its shape, for example Ext.ns('Ext.app'); followed by
     * Ext.app.REMOTING_API = {...};
     */
    public static final String API_NAMESPACE = "Ext.app";
    public static final String API_VARIABLE = "REMOTING_API";

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Volatile so text set by one request thread is seen by the others; two concurrent first
     * requests may each build it, and either result is kept.
     */
    private volatile String descriptor;

    /** Writes the descriptor script; returns null as the response is complete. */
    protected String handleGetIndex(Model model, WrappedHttpResponseImpl response) {
        try {
            byte[] bytes = getDescriptor().getBytes(StandardCharsets.UTF_8);
            response.setContentType("application/javascript;charset=UTF-8");
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            // The length is the UTF-8 byte count, which differs from the character count once the
            // text holds non-ASCII characters.
            response.setContentLength(bytes.length);
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // Rethrown unchecked because the method declares no checked exception.
            throw new IllegalStateException("cannot write the API descriptor", e);
        }
        return null;
    }

    /** The API description as JSON: {"url","type":"remoting","actions":{name:[{name,len}]}}. */
    protected JsonObject describeApi() {
        // A new registry is built on every call; getDescriptor calls this only while its cache is
        // empty.
        RemotingApiRegistry registry = RemotingApiRegistry.build(applicationContext);
        JsonObject actions = new JsonObject();
        for (Map.Entry<String, RemotingApiRegistry.ActionInfo> action : registry.getActions().entrySet()) {
            JsonArray methods = new JsonArray();
            // Each overload becomes its own entry, so one name can appear twice with different len
            // values, e.g. get with len 1 and get with len 2.
            for (List<RemotingApiRegistry.MethodInfo> overloads : action.getValue().getMethods().values()) {
                for (RemotingApiRegistry.MethodInfo m : overloads) {
                    JsonObject method = new JsonObject();
                    method.addProperty("name", m.getMethod().getName());
                    // len is the Java parameter count, File and File[] parameters included.
                    method.addProperty("len", m.getMethod().getParameterCount());
                    if (m.isFormHandler()) {
                        method.addProperty("formHandler", true);
                    }
                    methods.add(method);
                }
            }
            actions.add(action.getKey(), methods);
        }
        JsonObject api = new JsonObject();
        api.addProperty("url", ROUTER_URL);
        api.addProperty("type", "remoting");
        api.add("actions", actions);
        return api;
    }

    private String getDescriptor() {
        String d = descriptor;
        if (d == null) {
            d = "Ext.ns('" + API_NAMESPACE + "');\n" + API_NAMESPACE + "." + API_VARIABLE + " = " + describeApi() + ";\n";
            descriptor = d;
        }
        return d;
    }
}
