/*
 * Carries the progress listener, possibly null, that log collection checks to stop early.
 */
package com.company.product.services.realtime.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CollectLogRequest {
    private final ProgressListener progressListener;
}
