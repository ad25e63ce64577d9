package com.company.product.ui.api.filter;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One condition of a list filter the console sends: a field name (the name of a filter constant), an operator and
 * a value or a list of values; AND/OR hold nested criteria. The operators are those of
 * {@link com.company.product.services.core.dao.FilterCriterion.TYPE}, to which the criteria are converted.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DataFilterCriterion {

  public enum TYPE {
    EQ, NEQ, IEQ, GT, GTE, LT, LTE, IN, NIN, NULL, NOT_NULL, LIKE, NOT_LIKE, ILIKE, NOT_ILIKE, CONTAINS, NOT_CONTAINS,
    STARTS_WITH, ENDS_WITH, AND, OR
  }

  private String name;
  private TYPE type;
  private String value;
  private List<?> values;
  private List<DataFilterCriterion> criteria;

  public static DataFilterCriterion create(String name, TYPE type) {
    return new DataFilterCriterion().setName(name).setType(type);
  }

  /**
   * A criterion on the field of a filter constant (named after the constant).
   */
  public static DataFilterCriterion create(Enum<?> filterConstant, TYPE type) {
    return create(filterConstant.toString(), type);
  }

  public static DataFilterCriterion create(String name, TYPE type, String value) {
    return create(name, type).setValue(value);
  }
}
