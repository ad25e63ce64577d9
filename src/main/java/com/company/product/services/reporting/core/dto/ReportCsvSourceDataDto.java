/*
 * Wraps CSV rows as SourceDataDto. The row list is final and is set only through the generated
 * constructor, while bom defaults to true and can be changed with a chained setter.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Setter
@Getter
@Accessors(chain = true)
public class ReportCsvSourceDataDto implements SourceDataDto {

  private final List<String[]> rows;
  private boolean bom = true;

}
