package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A failed-machine report: the file of the requested type, the HTML version for the mail body when there is one,
 * and the number of hypervisor types with a failed machine.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CreateFailedMachineProtectionReportResponseDto {

    private File report;
    private File htmlReport;
    private int countMapHvTypeFailedVm;
}
