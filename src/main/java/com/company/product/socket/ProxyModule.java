package com.company.product.socket;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.SendingMessageCallHandler;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.utils.MessageUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Message exchange over proxy sockets (for example between an MSP and its remote tenants).
 * <ul>
 * <li>Sending: messages are put into an outgoing queue and written, part by part, by one sender
 * thread ({@link #setupThread}) to the object stream of their connection.</li>
 * <li>Receiving: the reader of a connection hands every part it reads to {@link #receive}. Parts
 * are collected per message id; a complete message that answers a call this side made goes to
 * the waiting {@link SendingMessageCallHandler}, any other to {@link #processIncomingMessage} on a
 * worker thread.</li>
 * </ul>
 */
public abstract class ProxyModule {

    /** Debug mode switches (set from the settings). */
    protected static volatile boolean debugMode = false;
    protected static volatile boolean logApiRequestsInDebugMode = false;

    private final BlockingQueue<QueuedMessage> outgoing = new LinkedBlockingQueue<>();
    private final Map<String, SendingMessageCallHandler> waitingForResponse = new ConcurrentHashMap<>();
    private final Map<String, List<IncomingObject>> partialMessages = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "proxy-message-worker");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread senderThread;

    private record QueuedMessage(SendingMessageCallHandler responseHandler, OutgoingMessage message) {
    }

    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ProxyModule.debugMode = debugMode;
        ProxyModule.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    // ---- logging, supplied by the module

    public abstract void warn(String key, Object... arguments);

    public abstract void info(String key, Object... arguments);

    public abstract void errorException(Throwable t);

    /** Called with every complete incoming message when API request logging is on in debug mode. */
    protected void logIncomingMessage(String messageId, String message, long messageLength) {
    }

    /** Processes a complete message that is not an answer to a call of this side. */
    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request);

    // ---- sending

    /** Starts the sender thread (once), named by the text of the message key. */
    protected synchronized void setupThread(String threadNameKey) {
        if (senderThread != null && senderThread.isAlive()) {
            return;
        }
        Thread t = new Thread(this::sendLoop, Lang.get(threadNameKey));
        t.setDaemon(true);
        senderThread = t;
        t.start();
    }

    /**
     * Queues a message. With a response handler, the answer to the message (same message id) is
     * handed to that handler. A message without id gets a new one.
     */
    public void putMessageToOutgoingQueue(SendingMessageCallHandler responseHandler, OutgoingMessage message) {
        if (message.getMessageId() == null) {
            message.setMessageId(UUID.randomUUID().toString());
        }
        for (IncomingObject part : message.getParts()) {
            part.setMessageId(message.getMessageId());
        }
        if (responseHandler != null) {
            waitingForResponse.put(message.getMessageId(), responseHandler);
        }
        if (senderThread == null || !senderThread.isAlive()) {
            // no sender thread (module not started): write on the caller's thread
            write(message);
            return;
        }
        outgoing.add(new QueuedMessage(responseHandler, message));
    }

    /** Stops waiting for the answer to a message (the caller gave up). */
    public void forgetResponseHandler(String messageId) {
        if (messageId != null) {
            waitingForResponse.remove(messageId);
        }
    }

    private void sendLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            QueuedMessage queued;
            try {
                queued = outgoing.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            write(queued.message());
        }
    }

    private void write(OutgoingMessage message) {
        boolean sent = false;
        ObjectOutputStream out = message.getTargetStream();
        try {
            if (out == null) {
                warn("services.msp.no.connection.to.remote.tenant", message.getMessageId());
            } else {
                synchronized (out) {
                    for (IncomingObject part : message.getParts()) {
                        out.writeObject(part);
                    }
                    out.flush();
                    out.reset();
                }
                sent = true;
            }
        } catch (IOException | RuntimeException e) {
            errorException(e);
        } finally {
            if (!sent) {
                SendingMessageCallHandler handler = waitingForResponse.remove(message.getMessageId());
                if (handler != null) {
                    handler.onSendFailed();
                }
            }
            if (message.getOnMessageWriteFinished() != null) {
                try {
                    message.getOnMessageWriteFinished().onMessageWriteFinished(sent);
                } catch (RuntimeException e) {
                    errorException(e);
                }
            }
        }
    }

    // ---- receiving

    /**
     * Takes one part read from a connection. Called by the connection's reader thread.
     *
     * @param sourceHost           the peer's address
     * @param connectionIdentifier the connection the part came on
     */
    public void receive(IncomingObject part, String sourceHost, String connectionIdentifier) {
        if (part == null || part.getMessageId() == null) {
            return;
        }
        String key = connectionIdentifier + "|" + part.getMessageId();
        List<IncomingObject> parts = partialMessages.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (parts) {
            parts.add(part);
        }
        if (!part.isLastPart()) {
            return;
        }
        partialMessages.remove(key);
        List<IncomingObject> complete;
        synchronized (parts) {
            complete = new ArrayList<>(parts);
        }
        complete.sort((a, b) -> Integer.compare(a.getPartIndex(), b.getPartIndex()));
        if (debugMode && logApiRequestsInDebugMode) {
            MessageUtils.LogEntry entry = MessageUtils.toLogEntry(complete);
            logIncomingMessage(part.getMessageId(), entry.getText(), entry.getDataLength());
        }
        if (complete.get(0).isResponse()) {
            SendingMessageCallHandler handler = waitingForResponse.remove(part.getMessageId());
            if (handler != null) {
                handler.onResponse(complete);
            } else {
                warn("services.msp.response.without.request", part.getMessageId());
            }
            return;
        }
        ProcessIncomingMessageRequest request = new ProcessIncomingMessageRequest(part.getMessageId(), complete, sourceHost, connectionIdentifier);
        workers.execute(() -> {
            try {
                processIncomingMessage(request);
            } catch (Throwable t) {
                errorException(t);
            }
        });
    }

    /** Drops the partly received messages of a closed connection. */
    public void connectionClosed(String connectionIdentifier) {
        partialMessages.keySet().removeIf(k -> k.startsWith(connectionIdentifier + "|"));
    }
}
