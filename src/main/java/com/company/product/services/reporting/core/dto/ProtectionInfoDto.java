/*
 * Holds one table as a header array and a list of string-array rows, both supplied by the
 * generated all-arguments constructor.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@AllArgsConstructor
public class ProtectionInfoDto {

  private String[] headers;
  private List<String[]> rows;

}
