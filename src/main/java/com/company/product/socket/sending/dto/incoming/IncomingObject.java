package com.company.product.socket.sending.dto.incoming;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a message as it travels over a proxy socket (written and read with Java object
 * streams). A message is one or more parts with the same message id; the last one is flagged.
 * The payload is cut into blocks (see MessagePartBlockUtils).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class IncomingObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What the payload of a part is. */
    public enum BLOCK_TYPE {
        /** A JSON document (a call, or the answer to one). */
        JSON,
        /** The name and size of a file that follows (JSON of FileInfo). */
        FILE_INFO,
        /** File content. */
        FILE_DATA
    }

    private String messageId;
    private int partIndex;
    private boolean lastPart;
    /** The part answers a message this side sent (the message id is the one of the request). */
    private boolean response;
    /** The answer is an error; the payload is its message text. */
    private boolean error;
    /** The blocks are gzip-compressed. */
    private boolean compressed;
    private BLOCK_TYPE blockType = BLOCK_TYPE.JSON;
    private List<byte[]> data = new ArrayList<>();
}
