package com.company.product.services.rts.msad.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The PDF report of recovered users (null when the report produced none).
 */
@Getter
@ToString
@AllArgsConstructor
public class CreateRecoveredUserReportResponse {

    private final File file;
}
