package com.company.product.ui.api.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A search filter whose criteria are grouped by item type ("DEFAULT_TYPE" for those of no particular type), with
 * the maximum number of results.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TypedDataFilter {

  public static final String DEFAULT_TYPE = "DEFAULT_TYPE";

  private Map<String, List<DataFilterCriterion>> criteria = new LinkedHashMap<>();
  private int count = DataFilter.DEFAULT_COUNT;
}
