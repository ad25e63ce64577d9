package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A message waiting in a proxy module's outgoing queue: its parts, the stream of the connection
 * to write them to, and who to tell when it was written.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OutgoingMessage {
    private String messageId;
    private ObjectOutputStream targetStream;
    private List<IncomingObject> parts = new ArrayList<>();
    private OutgoingMessageCallback onMessageWriteFinished;
}
