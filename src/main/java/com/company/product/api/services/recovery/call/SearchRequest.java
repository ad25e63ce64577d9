package com.company.product.api.services.recovery.call;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Search for recoverable items under a path of an open session: the text to look for and optional
 * criteria (attribute name to value).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class SearchRequest {

    private String sessionUuid;
    private String path;
    private String searchCondition;
    private Map<String, String> criteria = new HashMap<>();
    private Integer limit;
}
