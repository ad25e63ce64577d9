package com.company.product.api.services.recovery.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What an application recovery script answered (the JSON it writes to its log): {@code code} 0 on
 * success, otherwise the error {@code message}; the items it returned ({@code data}, one page of
 * {@code totalDataCount}), files it wrote for download ({@code filenameList}) and warnings.
 *
 * @param <T> the type of the returned items
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptResponse<T> {

    private int code;
    private String message = "";
    private List<T> data = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private List<String> filenameList = new ArrayList<>();
    private long totalDataCount;
}
