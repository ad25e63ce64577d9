package com.company.product.ui.api.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of items and the total number of items the filter matches.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListResponse<T> {

  private List<T> items = new ArrayList<>();
  private int total;

  /**
   * All the items, so the total is their number.
   */
  public ListResponse(List<T> items) {
    this.items = items;
    this.total = items != null ? items.size() : 0;
  }
}
