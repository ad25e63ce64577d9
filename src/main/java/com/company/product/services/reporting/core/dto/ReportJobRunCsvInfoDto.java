/*
 * Holds one CSV table: a header array and data rows as string arrays, set through the constructor
 * or Lombok's chained setters.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportJobRunCsvInfoDto {

    private String[] headers;
    private List<String[]> rows;

    public ReportJobRunCsvInfoDto(String[] headers, List<String[]> rows) {
        this.headers = headers;
        this.rows = rows;
    }
}
