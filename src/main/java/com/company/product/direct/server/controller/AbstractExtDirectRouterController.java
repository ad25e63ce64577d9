/*
 * Dispatches Ext Direct calls posted to the router to facade methods and writes their answers.
 * route picks the JSON path (one call or a batch) or the multipart path (one call plus uploads
 * copied to temp files). Each call goes through execute, which checks type, client, session id and
 * tenant, resolves action and method from the lazily built registry, converts the arguments and
 * calls dispatchMethod with the call metadata set in CallContext. The result or error lands in a
 * CallOutcome, which respond turns into JSON, an iframe-wrapped answer or a file download. The
 * debug logging switches are static and shared; enforceSid and the refused clients belong to each
 * instance.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.ui.Model;
import org.springframework.web.util.HtmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Ext Direct RPC router posted to at /c/router. A body holds one call or an array of calls
 * ({"action","method","data","type":"rpc","tid"}); a multipart form post (fields extAction,
 * extMethod, extTID, extUpload, data) carries one call with uploaded files. The action names the
 * simple name of a {@code @RemotingApiAction} interface; the method is called on the facade bean
 * through its Spring proxy, so {@code @Secured}/{@code @PreAuthorize} apply. Only methods with
 * {@code @RemotingApiMethod} can be called. Uploaded files reach File / File[] parameters; a
 * returned File (or {@link FileResponse}) is streamed as a download.
 * <p>
 * Subclasses hook in through {@link #getErrorDescription}, {@link #dispatchMethod},
 * {@link #onNewRequest}, {@link #onNewRequestBatch}, {@link #createTempFile} and the log methods.
 */
public abstract class AbstractExtDirectRouterController {

    /** Form fields of an Ext Direct form post. */
    public static final String FORM_ACTION = "extAction";
    public static final String FORM_METHOD = "extMethod";
    public static final String FORM_TID = "extTID";
    /**
     * When the form has no extType the call type defaults to rpc; any other value is refused by
     * checkRequest.
     */
    public static final String FORM_TYPE = "extType";
    /**
     * Only the text true, in any case, marks the post as an upload whose answer is wrapped for the
     * iframe.
     */
    public static final String FORM_UPLOAD = "extUpload";
    public static final String FORM_SID = "extSid";
    public static final String FORM_CLIENT_NAME = "extClientName";
    /** Form field with the JSON array of the call's arguments (File positions are filled from the uploads). */
    public static final String FORM_DATA = "data";

    /** Gson for log output and for errors outside any action. */
    protected final Gson gson = SerializationUtils.createGsonSerializer().create();

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Built on first use by getRegistry and then kept for the life of this controller; volatile
     * for the double-checked lock there.
     */
    private volatile RemotingApiRegistry registry;

    /** Debug mode switches, set from the settings (system-wide, for every router). */
    private static volatile boolean debugMode = false;
    /**
     * Static, so setDebugMode switches logging for every router instance at once; both flags must
     * be on for isApiRequestLoggingOn.
     */
    private static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * Per instance, unlike the debug switches; read on each call by checkRequest.
     */
    private volatile boolean enforceSid = false;
    /**
     * A concurrent set, so clients can be added or removed while calls are being checked; names
     * match exactly, case included.
     */
    private final Set<String> disallowedClients = ConcurrentHashMap.newKeySet();

    // ---- configuration

    /**
     * In debug mode with API request logging on, every call and answer goes through
     * {@link #logRequest} / {@link #logResponse}; otherwise they are not logged (they may hold
     * passwords).
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        AbstractExtDirectRouterController.debugMode = debugMode;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    protected static boolean isApiRequestLoggingOn() {
        return debugMode && logApiRequestsInDebugMode;
    }

    public boolean getEnforceSid() {
        return enforceSid;
    }

    /** With true, every call must carry the session id of the caller's HTTP session. */
    public void setEnforceSid(boolean enforceSid) {
        this.enforceSid = enforceSid;
    }

    /** Calls naming this client (the request's clientName) are refused. */
    public void addToDisallowedClients(String clientName) {
        // Null names are ignored, since checkRequest never compares a request without clientName
        // against the set.
        if (clientName != null) {
            disallowedClients.add(clientName);
        }
    }

    public void removeFromDisallowedClients(String clientName) {
        if (clientName != null) {
            disallowedClients.remove(clientName);
        }
    }

    protected RemotingApiRegistry getRegistry() {
        RemotingApiRegistry r = registry;
        // Double-checked locking: the unsynchronized read serves every call after the first, and
        // the second read inside the lock keeps two first callers from both building the registry.
        if (r == null) {
            synchronized (this) {
                r = registry;
                if (r == null) {
                    r = RemotingApiRegistry.build(applicationContext);
                    registry = r;
                }
            }
        }
        return r;
    }

    // ---- hooks

    /** Called for a single call before it runs. */
    protected void onNewRequest(ExtDirectApiRequest request) {
    }

    /** Called for a batch of calls before they run. */
    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
    }

    /** Where an uploaded file is stored for the call (the router creates the folder and the file). */
    protected File createTempFile(String prefix, String suffix) throws IOException {
        // The default creates an empty file in the JVM temp folder; routeFormPost then overwrites
        // it with the upload.
        return File.createTempFile(prefix, suffix);
    }

    /** The message shown for a failed call. */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        // The caught exception wins over its root cause; the root cause is used only when no
        // exception is given, and an empty text when neither is.
        if (exception != null) {
            return Utils.getDescription(exception);
        }
        return rootCause != null ? Utils.getDescription(rootCause) : "";
    }

    protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
    }

    protected void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests) {
    }

    protected void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests) {
    }

    protected void logResponse(ExtDirectApiResponse... responses) {
    }

    protected void logException(Throwable throwable) {
    }

    /**
     * Calls the method of the action's bean with the parameters (an Object[]). The bean is the one
     * Spring hands out, so its security and transaction advice run.
     */
    protected Object dispatchMethod(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        RemotingApiRegistry.ActionInfo actionInfo = getRegistry().getAction(action);
        if (actionInfo == null) {
            throw new ExtDirectSupportNoSuchSignatureException("unknown action " + action);
        }
        // Three shapes are accepted: an Object[] is passed as is, null means no arguments, and any
        // other object becomes the only argument.
        Object[] args = parameters instanceof Object[] a ? a : (parameters == null ? new Object[0] : new Object[]{parameters});
        try {
            return method.invoke(actionInfo.getBean(), args);
        } catch (InvocationTargetException e) {
            // Exceptions the method itself throws are wrapped; execute marks such a call as
            // dispatched, and CallOutcome.error unwraps them again for the message.
            throw new ExtDirectSupportInvocationException(e.getTargetException());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // A wrong argument count or type surfaces as IllegalArgumentException and is reported
            // as a signature mismatch, not as a failure of the method.
            throw new ExtDirectSupportNoSuchSignatureException("cannot call " + action + "." + method.getName(), e);
        }
    }

    // ---- routing

    /**
     * Handles one POST to the router: runs the call(s) and writes the answer. Returns null: the
     * response is complete and no view is rendered.
     */
    protected String route(WrappedHttpRequestImpl request, WrappedHttpResponseImpl response, Model model, String body) {
        try {
            // Multipart posts carry their fields as request parameters, so the body string is not
            // read on that path.
            if (isMultipart(request)) {
                routeFormPost(request, response);
            } else {
                routeJson(request, response, body);
            }
        } catch (Throwable t) {
            logException(t);
            // Once the response is committed no error answer can follow, and the failure is only
            // logged; this answer has no tid because it is not tied to one call.
            if (!response.isCommitted()) {
                try {
                    ExtDirectApiResponse error = new ExtDirectApiResponse()
                            .setType(ExtDirectApiResponse.TYPE_EXCEPTION)
                            .setMessage(getErrorDescription(Utils.getRootCause(t), t));
                    // Always plain JSON, even for a failed upload post, because the upload flag
                    // may not have been read yet.
                    writeJson(response, gson, error, false);
                } catch (Throwable t2) {
                    // A failure while reporting the failure is logged and dropped, so route still
                    // returns null.
                    logException(t2);
                }
            }
        } finally {
            // Cleared on every exit path of the request, whatever happened inside.
            CallContext.setCallMetadata(null);
        }
        return null;
    }

    private void routeJson(WrappedHttpRequestImpl request, WrappedHttpResponseImpl response, String body) throws IOException {
        // A blank or missing body goes to route's catch, which writes a generic exception answer.
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("empty router request");
        }
        JsonElement json = JsonParser.parseString(body);
        String address = ExtDirectWebUtils.getAddressFromRequest(request);
        // A JSON array is a batch and is always answered with an array in the same order; a single
        // object gets a single object back.
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            ExtDirectApiRequest[] requests = new ExtDirectApiRequest[array.size()];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = gson.fromJson(array.get(i), ExtDirectApiRequest.class);
            }
            onNewRequestBatch(requests);
            if (isApiRequestLoggingOn()) {
                logRequest(Collections.emptyList(), requests);
            }
            long start = System.currentTimeMillis();
            long[] durations = new long[requests.length];
            List<JsonElement> results = new ArrayList<>(requests.length);
            List<ExtDirectApiResponse> responses = new ArrayList<>(requests.length);
            for (int i = 0; i < requests.length; i++) {
                long callStart = System.currentTimeMillis();
                // Each batch call gets fresh metadata rather than sharing one object.
                CallMetadata metadata = new CallMetadata(request, response, address);
                CallOutcome outcome = execute(requests[i], metadata, request);
                durations[i] = System.currentTimeMillis() - callStart;
                // A batch answer is one JSON array, so a file result cannot be streamed: the file
                // is finished as unsent (killFile and complete still apply) and its slot gets an
                // exception answer instead.
                if (outcome.result instanceof File || outcome.result instanceof FileResponse) {
                    // a download cannot be part of a batch answer
                    finishFile(outcome, false);
                    outcome = CallOutcome.error(this, requests[i], outcome.action,
                            new IllegalStateException("a file can only be returned to a single call"));
                }
                responses.add(outcome.response);
                results.add(outcome.toJson());
            }
            logRequestsDuration(System.currentTimeMillis() - start, durations, requests);
            if (isApiRequestLoggingOn()) {
                logResponse(responses.toArray(new ExtDirectApiResponse[0]));
            }
            JsonArray out = new JsonArray();
            results.forEach(out::add);
            // Batch answers bypass respond, so skipResponseWrite and disableBuffering are not
            // consulted and the answer is never iframe-wrapped.
            writeRaw(response, out.toString(), false);
        } else {
            ExtDirectApiRequest apiRequest = gson.fromJson(json, ExtDirectApiRequest.class);
            onNewRequest(apiRequest);
            if (isApiRequestLoggingOn()) {
                logRequest(Collections.emptyList(), apiRequest);
            }
            long start = System.currentTimeMillis();
            CallOutcome outcome = execute(apiRequest, new CallMetadata(request, response, address), request);
            logRequestDuration(System.currentTimeMillis() - start, apiRequest);
            respond(request, response, outcome, false);
        }
    }

    private void routeFormPost(WrappedHttpRequestImpl request, WrappedHttpResponseImpl response) throws Exception {
        ExtDirectApiRequest apiRequest = new ExtDirectApiRequest()
                .setAction(request.getParameter(FORM_ACTION))
                .setMethod(request.getParameter(FORM_METHOD))
                .setType(request.getParameter(FORM_TYPE) != null ? request.getParameter(FORM_TYPE) : ExtDirectApiRequest.TYPE_RPC)
                .setSid(request.getParameter(FORM_SID))
                .setClientName(request.getParameter(FORM_CLIENT_NAME))
                .setUpload("true".equalsIgnoreCase(request.getParameter(FORM_UPLOAD)));
        String tid = request.getParameter(FORM_TID);
        // A non-numeric extTID throws NumberFormatException here, before any temp file exists, and
        // route writes a generic exception answer.
        if (tid != null && !tid.isBlank()) {
            apiRequest.setTid(Long.valueOf(tid.trim()));
        }
        String data = request.getParameter(FORM_DATA);
        // The data field is JSON text; an absent or blank field leaves data null, which toArray
        // reads as no arguments.
        if (data != null && !data.isBlank()) {
            apiRequest.setData(JsonParser.parseString(data));
        }

        CallMetadata metadata = new CallMetadata(request, response, ExtDirectWebUtils.getAddressFromRequest(request));
        // Uploads are listed before onNewRequest runs, so the hooks and request logging see the
        // original file names.
        List<UploadFileInfo> uploads = readUploads(request);
        metadata.setOriginalFiles(uploads);
        onNewRequest(apiRequest);
        if (isApiRequestLoggingOn()) {
            logRequest(uploads, apiRequest);
        }

        // Stays false unless the method was actually invoked; from then on the temp files belong
        // to it and are not deleted below.
        boolean dispatched = false;
        try {
            for (UploadFileInfo upload : uploads) {
                String name = upload.getOriginalFilename() == null ? "" : upload.getOriginalFilename();
                int dot = name.lastIndexOf('.');
                // Keeps the last extension with only letters, digits and dots, e.g. report.tar.gz
                // gives .gz and a.b-c gives .bc; a name with no dot, or no name at all, gets .tmp.
                String suffix = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : ".tmp";
                File file = createTempFile("upload", suffix);
                File parent = file.getAbsoluteFile().getParentFile();
                // mkdirs can fail because another request created the folder in the meantime, so
                // isDirectory is checked again before giving up.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("cannot create folder " + parent);
                }
                try (InputStream in = upload.getStream()) {
                    // REPLACE_EXISTING is needed because createTempFile normally returns a file
                    // that already exists, empty.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Files are added in the order getParts returned them, which is the order in which
                // File parameters are filled.
                metadata.addFile(file, upload.getOriginalFilename());
            }
            long start = System.currentTimeMillis();
            CallOutcome outcome = execute(apiRequest, metadata, request);
            // Read before respond, so a failure while writing the answer does not delete files the
            // method now owns.
            dispatched = outcome.dispatched;
            logRequestDuration(System.currentTimeMillis() - start, apiRequest);
            respond(request, response, outcome, apiRequest.isUpload());
        } finally {
            if (!dispatched) {
                // the files never reached a method, which would own them: remove them here
                for (File f : metadata.getFiles()) {
                    Files.deleteIfExists(f.toPath());
                }
            }
        }
    }

    private void respond(WrappedHttpRequestImpl request, WrappedHttpResponseImpl response, CallOutcome outcome, boolean upload)
            throws IOException {
        RemotingApiMethod flags = outcome.flags;
        // Only a successful call may skip the write; an error outcome has null flags, so errors
        // are always answered.
        if (flags != null && flags.skipResponseWrite() && outcome.response != null && !outcome.response.isException()) {
            // the method wrote the response itself
            finishFile(outcome, true);
            return;
        }
        // A File or FileResponse result is streamed as a download instead of a JSON result, and
        // response logging is skipped for it.
        if (outcome.result instanceof File || outcome.result instanceof FileResponse) {
            sendFileResult(request, response, outcome);
            return;
        }
        if (isApiRequestLoggingOn()) {
            logResponse(outcome.response);
        }
        if (flags != null && flags.disableBuffering()) {
            // X-Accel-Buffering: no asks a buffering reverse proxy such as nginx to pass the
            // answer on as it is written.
            response.setHeader("X-Accel-Buffering", "no");
        }
        writeRaw(response, outcome.toJson().toString(), upload);
    }

    private void sendFileResult(WrappedHttpRequestImpl request, WrappedHttpResponseImpl response, CallOutcome outcome) throws IOException {
        File file = outcome.result instanceof FileResponse fr ? fr.getFile() : (File) outcome.result;
        CallMetadata metadata = outcome.metadata;
        // A file name set in the call metadata overrides the file's own name for the download.
        String name = metadata != null && metadata.getResponseCustomFileName() != null
                ? metadata.getResponseCustomFileName() : file.getName();
        boolean success = false;
        try {
            if (outcome.flags != null && outcome.flags.disableBuffering()) {
                response.setHeader("X-Accel-Buffering", "no");
            }
            ExtDirectWebUtils.sendFile(response, request, file, name, true, true);
            success = true;
        } finally {
            // Runs whether or not sending succeeded, so killFile deletion and
            // FileResponse.complete also happen when the transfer breaks.
            finishFile(outcome, success);
        }
    }

    /** Deletes a returned file when the method asks so, and completes a FileResponse. */
    private void finishFile(CallOutcome outcome, boolean success) {
        // Results that are not files need no clean-up.
        if (!(outcome.result instanceof File || outcome.result instanceof FileResponse)) {
            return;
        }
        File file = outcome.result instanceof FileResponse fr ? fr.getFile() : (File) outcome.result;
        boolean deleted = false;
        // The file is deleted only when the method's killFile flag asks for it; otherwise it stays
        // where the method left it.
        if (outcome.flags != null && outcome.flags.killFile() && file != null) {
            try {
                deleted = Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                // A failed delete is logged and passed to complete as not deleted.
                logException(e);
            }
        }
        if (outcome.result instanceof FileResponse fr) {
            // complete runs after any deletion, with deleted telling it whether the router already
            // removed the file.
            fr.complete(success, deleted);
        }
    }

    /** Runs one call and captures its result or error. */
    private CallOutcome execute(ExtDirectApiRequest apiRequest, CallMetadata metadata, WrappedHttpRequestImpl httpRequest) {
        RemotingApiRegistry.ActionInfo action = null;
        try {
            // Request checks come first, so a refused client or session never reaches the registry
            // or the bean.
            checkRequest(apiRequest, httpRequest);
            action = getRegistry().getAction(apiRequest.getAction());
            if (action == null) {
                throw new ExtDirectSupportNoSuchSignatureException("unknown action " + apiRequest.getAction());
            }
            JsonArray data = toArray(apiRequest.getData());
            // The lookup uses both the method name and the argument count, so overloads that
            // differ only in parameter count are told apart.
            RemotingApiRegistry.MethodInfo methodInfo = action.findMethod(apiRequest.getMethod(), data.size());
            if (methodInfo == null) {
                throw new ExtDirectSupportNoSuchSignatureException("unknown method " + apiRequest.getAction() + "." + apiRequest.getMethod());
            }
            // The tenant check runs after the method lookup because the flags come from the
            // method's annotation.
            checkTenant(methodInfo.getFlags());
            Object[] args = convertArguments(action.getGson(), methodInfo.getMethod(), data, metadata);

            // The metadata is visible through CallContext only while the method runs; the finally
            // clears it even when the method throws.
            CallContext.setCallMetadata(metadata);
            Object result;
            try {
                result = dispatchMethod(apiRequest.getAction(), methodInfo.getMethod(), args);
            } finally {
                CallContext.setCallMetadata(null);
            }
            ExtDirectApiResponse response = ExtDirectApiResponse.forRequest(apiRequest).setResult(result);
            // dispatched true hands ownership of any uploaded temp files to the method.
            return new CallOutcome(action, methodInfo.getFlags(), metadata, response, result, true);
        } catch (Throwable t) {
            CallOutcome outcome = CallOutcome.error(this, apiRequest, action, t);
            // Only an exception thrown by the method itself counts as dispatched; lookup, check or
            // conversion failures leave the uploads for routeFormPost to delete.
            outcome.dispatched = t instanceof ExtDirectSupportInvocationException;
            return outcome;
        }
    }

    private void checkRequest(ExtDirectApiRequest apiRequest, WrappedHttpRequestImpl httpRequest) {
        // A missing type is accepted as rpc.
        if (apiRequest.getType() != null && !ExtDirectApiRequest.TYPE_RPC.equals(apiRequest.getType())) {
            throw new IllegalArgumentException("unsupported request type " + apiRequest.getType());
        }
        if (apiRequest.getClientName() != null && disallowedClients.contains(apiRequest.getClientName())) {
            throw new AccessDeniedException("client " + apiRequest.getClientName() + " is not allowed");
        }
        if (enforceSid) {
            HttpSession session = httpRequest.getSession(false);
            // getSession(false) creates no session; a call without a session, without a sid, or
            // with a different sid is refused.
            if (apiRequest.getSid() == null || session == null || !apiRequest.getSid().equals(session.getId())) {
                throw new AccessDeniedException("a session id is required");
            }
        }
    }

    /** In multitenancy mode, the method's flags decide whether the master tenant or a tenant may call it. */
    private void checkTenant(RemotingApiMethod flags) {
        // Outside multitenancy mode any method may be called regardless of its tenant flags.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        boolean master = MultitenancyInfoService.isMasterTenant();
        // The master tenant needs isMasterTenantAllowed, and any other tenant needs
        // isTenantAllowed.
        if (master ? !flags.isMasterTenantAllowed() : !flags.isTenantAllowed()) {
            throw new AccessDeniedException("method not allowed in this tenant");
        }
    }

    private static JsonArray toArray(JsonElement data) {
        // Normalises data for counting and conversion: null or JSON null gives [], an array is
        // used as is, and a single value v becomes [v].
        if (data == null || data.isJsonNull()) {
            return new JsonArray();
        }
        if (data.isJsonArray()) {
            return data.getAsJsonArray();
        }
        JsonArray single = new JsonArray();
        single.add(data);
        return single;
    }

    /**
     * JSON arguments converted to the parameter types; File and File[] parameters take the
     * uploaded files in upload order.
     */
    private Object[] convertArguments(Gson actionGson, Method method, JsonArray data, CallMetadata metadata)
            throws ExtDirectSupportNoSuchSignatureException {
        // Generic types let Gson build parameterised arguments such as List<String>; the raw
        // classes serve the File and primitive checks.
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Object[] args = new Object[types.length];
        List<File> files = metadata.getFiles();
        int nextFile = 0;
        // Data index i always feeds parameter i, File slots included: for (String s, File f,
        // File[] rest) with data ["x", null, null] and three uploads, s is x, f is the first
        // upload and rest holds the other two.
        for (int i = 0; i < types.length; i++) {
            if (classes[i] == File.class) {
                // With no uploads left, a File parameter receives null.
                args[i] = nextFile < files.size() ? files.get(nextFile++) : null;
                continue;
            }
            if (classes[i] == File[].class) {
                // A File[] takes every upload not yet used, possibly none, so any later File
                // parameter gets null.
                args[i] = files.subList(nextFile, files.size()).toArray(new File[0]);
                nextFile = files.size();
                continue;
            }
            JsonElement value = i < data.size() ? data.get(i) : null;
            if (value == null || value.isJsonNull()) {
                // Null cannot be passed for a primitive, so a missing value there is a signature
                // error; other types receive null.
                if (classes[i].isPrimitive()) {
                    throw new ExtDirectSupportNoSuchSignatureException("argument " + (i + 1) + " of " + method.getName() + " is missing");
                }
                continue;
            }
            try {
                args[i] = actionGson.fromJson(value, types[i]);
            } catch (RuntimeException e) {
                // A Gson conversion failure is reported as a signature mismatch, with the argument
                // position counted from 1.
                throw new ExtDirectSupportNoSuchSignatureException("argument " + (i + 1) + " of " + method.getName() + " does not fit", e);
            }
        }
        return args;
    }

    private List<UploadFileInfo> readUploads(WrappedHttpRequestImpl request) throws Exception {
        List<UploadFileInfo> uploads = new ArrayList<>();
        Collection<Part> parts = request.getParts();
        for (Part part : parts) {
            // Only parts with a submitted file name are uploads; plain fields such as extAction
            // are read as request parameters.
            if (part.getSubmittedFileName() != null) {
                uploads.add(new PartUploadFileInfo(part));
            }
        }
        return uploads;
    }

    private static boolean isMultipart(WrappedHttpRequestImpl request) {
        String contentType = request.getContentType();
        // A case-insensitive prefix check, so multipart/form-data with a boundary parameter
        // matches.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    private void writeJson(WrappedHttpResponseImpl response, Gson g, Object value, boolean upload) throws IOException {
        writeRaw(response, g.toJson(value), upload);
    }

    /** Writes JSON; the answer to an upload form post is wrapped in a textarea for the upload iframe. */
    private static void writeRaw(WrappedHttpResponseImpl response, String json, boolean upload) throws IOException {
        String body;
        if (upload) {
            response.setContentType("text/html;charset=UTF-8");
            // The HTML escaping keeps the JSON intact inside the textarea, from which the upload
            // iframe reads it back as text.
            body = "<html><body><textarea>" + HtmlUtils.htmlEscape(json) + "</textarea></body></html>";
        } else {
            response.setContentType("application/json;charset=UTF-8");
            body = json;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count of the final body, which is larger than its
        // character count for non-ASCII text.
        response.setContentLength(bytes.length);
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /** The result or error of one call. */
    private static final class CallOutcome {
        private final RemotingApiRegistry.ActionInfo action;
        private final RemotingApiMethod flags;
        private final CallMetadata metadata;
        private final ExtDirectApiResponse response;
        private final Object result;
        /**
         * Not final, because execute sets it after CallOutcome.error has built the outcome.
         */
        private boolean dispatched;

        private CallOutcome(RemotingApiRegistry.ActionInfo action, RemotingApiMethod flags, CallMetadata metadata,
                            ExtDirectApiResponse response, Object result, boolean dispatched) {
            this.action = action;
            this.flags = flags;
            this.metadata = metadata;
            this.response = response;
            this.result = result;
            this.dispatched = dispatched;
        }

        static CallOutcome error(AbstractExtDirectRouterController router, ExtDirectApiRequest request,
                                 RemotingApiRegistry.ActionInfo action, Throwable t) {
            // Unwraps the method's own exception, so the message and where name it rather than the
            // wrapper.
            Throwable exception = t instanceof ExtDirectSupportInvocationException && t.getCause() != null ? t.getCause() : t;
            router.logException(exception);
            ExtDirectApiResponse response = ExtDirectApiResponse.forRequest(request)
                    .setType(ExtDirectApiResponse.TYPE_EXCEPTION)
                    .setMessage(router.getErrorDescription(Utils.getRootCause(exception), exception))
                    .setWhere(exception.getClass().getSimpleName());
            // Errors carry no flags or metadata, so respond never skips their write and no file is
            // attached.
            return new CallOutcome(action, null, null, response, null, false);
        }

        /** The response as JSON, the result written with the action's Gson. */
        JsonElement toJson() {
            // Without an action (unknown action, or a failure before the lookup) the shared
            // non-pretty Gson writes the answer.
            Gson g = action != null ? action.getGson() : SerializationUtils.getSharedGsonNonPrettyInstance();
            JsonObject o = new JsonObject();
            o.addProperty("type", response.getType());
            // tid is left out when the call had none, e.g. a form post without extTID.
            if (response.getTid() != null) {
                o.addProperty("tid", response.getTid());
            }
            o.addProperty("action", response.getAction());
            o.addProperty("method", response.getMethod());
            if (response.isException()) {
                // message is always present on an exception answer, as JSON null when there is
                // none.
                o.add("message", response.getMessage() == null ? null : new JsonPrimitive(response.getMessage()));
                o.addProperty("where", response.getWhere());
            } else {
                // The result is written with the same action Gson that convertArguments used to
                // read that action's arguments.
                o.add("result", g.toJsonTree(response.getResult()));
            }
            return o;
        }
    }

    /** An uploaded multipart part. */
    private static final class PartUploadFileInfo implements UploadFileInfo {
        /**
         * Adapts a servlet Part to UploadFileInfo; name, stream and field name all come from the
         * part.
         */
        private final Part part;

        PartUploadFileInfo(Part part) {
            this.part = part;
        }

        @Override
        public String getOriginalFilename() {
            return part.getSubmittedFileName();
        }

        @Override
        public InputStream getStream() throws IOException {
            return part.getInputStream();
        }

        @Override
        public String getFileUploadFieldName() {
            return part.getName();
        }
    }
}
