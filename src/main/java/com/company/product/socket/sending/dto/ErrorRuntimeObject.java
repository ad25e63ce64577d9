package com.company.product.socket.sending.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An answer that arrived but could not be read into the expected type: the error and the raw
 * answer text, so the caller can still look at it.
 */
@Getter
@AllArgsConstructor
public class ErrorRuntimeObject {
    private final Throwable t;
    private final String responseText;
}
