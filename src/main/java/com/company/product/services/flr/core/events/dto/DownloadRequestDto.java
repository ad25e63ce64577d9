/*
 * Holds the inputs of a download request as a mutable bean. Lombok generates getters, setters,
 * equals, hashCode and toString, and the chained setters return the same instance, so a request
 * can be filled in one expression.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemDownloadRequest;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(chain = true)
public class DownloadRequestDto {
    private List<String> paths;
    private Boolean pack;
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String, String> options;
    private List<FileRecoverPathObjects> pathObjects;
}
