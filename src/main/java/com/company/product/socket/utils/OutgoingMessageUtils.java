package com.company.product.socket.utils;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.socket.sending.dto.incoming.IncomingObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a payload into the parts of an outgoing message: the payload as a JSON part, then, for
 * each file, a FILE_INFO part (name and size as JSON) and a FILE_DATA part. The last part is
 * flagged; the message id is set when the message is queued.
 */
public final class OutgoingMessageUtils {

    private OutgoingMessageUtils() {
    }

    /**
     * @param payload    the object sent as JSON (a String is sent as is)
     * @param isResponse the message answers one received (its parts carry the response flag)
     * @param compress   gzip the JSON part
     * @param files      files sent after the JSON part (may be null)
     */
    public static List<IncomingObject> toOutgoingParts(Object payload, boolean isResponse, boolean compress,
                                                       List<? extends UploadFileInfo> files) {
        List<IncomingObject> parts = new ArrayList<>();
        String json = payload instanceof String s ? s : SocketUtils.getSharedGsonInstance().toJson(payload);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (compress) {
            bytes = MessagePartBlockUtils.compress(bytes);
        }
        parts.add(new IncomingObject().setBlockType(IncomingObject.BLOCK_TYPE.JSON).setCompressed(compress)
                .setResponse(isResponse).setData(MessagePartBlockUtils.toBlocks(bytes)));
        if (files != null) {
            for (UploadFileInfo file : files) {
                byte[] content;
                try (InputStream in = file.getStream()) {
                    content = in.readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", file.getOriginalFilename());
                info.put("field", file.getFileUploadFieldName());
                info.put("size", content.length);
                parts.add(new IncomingObject().setBlockType(IncomingObject.BLOCK_TYPE.FILE_INFO).setResponse(isResponse)
                        .setData(MessagePartBlockUtils.toBlocks(SocketUtils.getSharedGsonInstance().toJson(info).getBytes(StandardCharsets.UTF_8))));
                parts.add(new IncomingObject().setBlockType(IncomingObject.BLOCK_TYPE.FILE_DATA).setResponse(isResponse)
                        .setData(MessagePartBlockUtils.toBlocks(content)));
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            parts.get(i).setPartIndex(i).setLastPart(i == parts.size() - 1);
        }
        return parts;
    }
}
