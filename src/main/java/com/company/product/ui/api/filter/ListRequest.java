package com.company.product.ui.api.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A grid's request for a page of items: the filter to apply.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ListRequest {

  private DataFilter filter;

  public boolean containsCriterion(String name) {
    return filter != null && filter.getCriterion(name) != null;
  }

  /**
   * The value of the first criterion on the given field, null when there is none.
   */
  public String getStringValue(String name) {
    DataFilterCriterion c = filter != null ? filter.getCriterion(name) : null;
    return c != null ? c.getValue() : null;
  }
}
