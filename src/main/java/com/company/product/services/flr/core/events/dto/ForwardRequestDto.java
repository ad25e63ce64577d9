/*
 * Carries a forward request. The message fields to, cc, subject and body sit beside a names list
 * and the same download fields that DownloadRequestDto holds. Lombok generates the accessors,
 * equals, hashCode and toString, and the setters return this for chaining.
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
public class ForwardRequestDto {

    private String to;
    private String cc;
    private String subject;
    private String body;

    private List<String> names;
    private List<String> paths;
    private Boolean pack;
    private ItemDownloadRequest.ENCODING encoding;
    private Map<String,String> options;
    private List<FileRecoverPathObjects> pathObjects;
}
