package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tenant's protection coverage report: the file of the requested type, the HTML version for the
 * mail body when there is one, and the item counts.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CreateProtectionCoverageReportResponseDto {

    private File report;
    private File htmlReport;
    private int totalItemAmount;
    private int protectedItemAmount;
}
