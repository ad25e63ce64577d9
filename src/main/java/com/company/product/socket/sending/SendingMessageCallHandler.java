package com.company.product.socket.sending;

import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/**
 * A thread that sends one call over a proxy socket and waits for its answer. Once the thread has
 * ended, {@link #isResponseReady()} tells whether an answer came and {@link #getResponse()} gives
 * it: the result read as the expected class, a File for a file answer (its name in
 * {@link #getResponseCustomFileName()}), a Throwable for an error answer or a failure, or an
 * {@link ErrorRuntimeObject} when the answer could not be read. Waiters may wait on
 * {@link #getWAIT_LOCK()}, which is notified when the answer is set.
 */
public abstract class SendingMessageCallHandler extends Thread {

    private final Object WAIT_LOCK = new Object();
    private final RemoteCall requestData;
    private final Class<?> returnedClass;
    private final String actionMethod;
    /** Longest wait for the answer in ms; 0 or less waits without limit. */
    private final int maxWaitTime;

    private final String messageId = UUID.randomUUID().toString();
    private volatile boolean responseReady;
    private volatile Object response;
    private volatile String responseCustomFileName;
    private volatile List<IncomingObject> responseParts;
    private volatile boolean sendFailed;

    protected SendingMessageCallHandler(RemoteCall requestData, Class<?> returnedClass, String actionMethod, int maxWaitTime) {
        this.requestData = requestData;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        this.maxWaitTime = maxWaitTime;
        setName("SendingMessageCall " + actionMethod);
        setDaemon(true);
    }

    protected abstract <P extends ProxyModule> P getProxyModule();

    /** The stream of the connection to send on (null when there is none). */
    protected abstract ObjectOutputStream getOut();

    protected abstract void logException(Throwable throwable);

    protected abstract void logRequestDuration(long threadId, long duration, String actionMethod);

    protected abstract void logOutgoingMessage(byte[] bytes, String messageId);

    public Object getWAIT_LOCK() {
        return WAIT_LOCK;
    }

    public boolean isResponseReady() {
        return responseReady;
    }

    public Object getResponse() {
        return response;
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        ProxyModule proxyModule = getProxyModule();
        try {
            ObjectOutputStream out = getOut();
            if (out == null) {
                throw new IOException("no connection for " + actionMethod);
            }
            List<IncomingObject> parts = OutgoingMessageUtils.toOutgoingParts(requestData, false, false, null);
            byte[] json = SocketUtils.getSharedGsonInstance().toJson(requestData).getBytes(StandardCharsets.UTF_8);
            logOutgoingMessage(json, messageId);
            synchronized (WAIT_LOCK) {
                proxyModule.putMessageToOutgoingQueue(this, new OutgoingMessage().setMessageId(messageId).setTargetStream(out).setParts(parts));
                long deadline = maxWaitTime > 0 ? start + maxWaitTime : Long.MAX_VALUE;
                while (responseParts == null && !sendFailed) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new IOException("no answer to " + actionMethod + " within " + maxWaitTime + " ms");
                    }
                    WAIT_LOCK.wait(Math.min(left, 1000L));
                }
            }
            if (sendFailed) {
                throw new IOException("the call " + actionMethod + " could not be sent");
            }
            setResponse(readResponse(responseParts));
        } catch (InterruptedException e) {
            proxyModule.forgetResponseHandler(messageId);
            setResponse(e);
        } catch (Throwable t) {
            proxyModule.forgetResponseHandler(messageId);
            logException(t);
            setResponse(t);
        } finally {
            logRequestDuration(getId(), System.currentTimeMillis() - start, actionMethod);
        }
    }

    /** Called by the proxy module with the complete answer. */
    public void onResponse(List<IncomingObject> parts) {
        synchronized (WAIT_LOCK) {
            responseParts = parts;
            WAIT_LOCK.notifyAll();
        }
    }

    /** Called by the proxy module when the call could not be written. */
    public void onSendFailed() {
        synchronized (WAIT_LOCK) {
            sendFailed = true;
            WAIT_LOCK.notifyAll();
        }
    }

    private void setResponse(Object value) {
        synchronized (WAIT_LOCK) {
            response = value;
            responseReady = true;
            WAIT_LOCK.notifyAll();
        }
    }

    private Object readResponse(List<IncomingObject> parts) throws IOException {
        IncomingObject first = parts.get(0);
        byte[] payload = first.isCompressed() ? MessagePartBlockUtils.fromCompressedBlocks(first.getData())
                : MessagePartBlockUtils.fromBlocks(first.getData());
        String text = new String(payload, StandardCharsets.UTF_8);
        if (first.isError()) {
            return new IllegalStateException(text);
        }
        // a file answer: FILE_INFO (name) and FILE_DATA follow the JSON part
        for (int i = 1; i + 1 < parts.size(); i++) {
            if (parts.get(i).getBlockType() == IncomingObject.BLOCK_TYPE.FILE_INFO
                    && parts.get(i + 1).getBlockType() == IncomingObject.BLOCK_TYPE.FILE_DATA) {
                String info = new String(MessagePartBlockUtils.fromBlocks(parts.get(i).getData()), StandardCharsets.UTF_8);
                String name = JsonParser.parseString(info).getAsJsonObject().get("name").getAsString();
                File file = Files.createTempFile("remote-", "-" + name.replaceAll("[^A-Za-z0-9._-]", "_")).toFile();
                Files.write(file.toPath(), MessagePartBlockUtils.fromBlocks(parts.get(i + 1).getData()));
                responseCustomFileName = name;
                return file;
            }
        }
        if (returnedClass == null || returnedClass == void.class || returnedClass == Void.class) {
            return null;
        }
        try {
            return SocketUtils.getSharedGsonInstance().fromJson(text, returnedClass);
        } catch (RuntimeException e) {
            return new ErrorRuntimeObject(e, text);
        }
    }
}
