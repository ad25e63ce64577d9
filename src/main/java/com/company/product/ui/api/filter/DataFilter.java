package com.company.product.ui.api.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A list filter as the console grids send it: criteria, the sort field (name of a filter constant) and direction,
 * and the page (start, count).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DataFilter {

  /** Page size when the console sends none. */
  public static final int DEFAULT_COUNT = 100;

  private List<DataFilterCriterion> criteria = new ArrayList<>();
  private String sort;
  private Boolean sortAsc = Boolean.TRUE;
  private int start = 0;
  private int count = DEFAULT_COUNT;
  /** All items from start on, ignoring count. */
  private boolean useUnlimitedCount;

  /**
   * An unfiltered first page sorted ascending by the given filter constant.
   */
  public static DataFilter createSortedBy(Enum<?> sortConstant) {
    return new DataFilter().setSort(sortConstant.toString()).setSortAsc(true);
  }

  public static DataFilter createSortedBy(String sort) {
    return new DataFilter().setSort(sort).setSortAsc(true);
  }

  public boolean getSortAsc() {
    return sortAsc == null || sortAsc;
  }

  /**
   * The first criterion on the given field, or null.
   */
  public DataFilterCriterion getCriterion(String name) {
    if (criteria != null) {
      for (DataFilterCriterion c : criteria) {
        if (c.getName() != null && c.getName().equalsIgnoreCase(name)) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * The sort field as a list of at most one entry (empty when unsorted); setting entry 0 changes
   * the sort field.
   */
  public java.util.List<String> getSorts() {
    return new java.util.AbstractList<String>() {
      @Override
      public String get(int index) {
        if (index != 0 || sort == null) {
          throw new IndexOutOfBoundsException("index " + index);
        }
        return sort;
      }

      @Override
      public String set(int index, String element) {
        String previous = get(index);
        sort = element;
        return previous;
      }

      @Override
      public int size() {
        return sort == null ? 0 : 1;
      }
    };
  }
}
