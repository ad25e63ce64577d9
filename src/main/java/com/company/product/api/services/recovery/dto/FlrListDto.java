package com.company.product.api.services.recovery.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One page of a listing (or search result) of a recovery session: the items under a path, whether
 * more follow, and the total count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class FlrListDto<T> {

    private String path;
    private List<T> items = new ArrayList<>();
    private boolean hasMore;
    private boolean searchResult;
    private Integer start;
    private long total;
}
