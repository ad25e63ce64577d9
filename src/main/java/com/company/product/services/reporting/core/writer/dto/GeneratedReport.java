package com.company.product.services.reporting.core.writer.dto;

import com.company.product.services.reporting.core.ReportingConstants;

import java.io.File;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Holds one target file per output type; Lombok's constructor stores the given map as is, without
 * copying.
 */
@Getter
@AllArgsConstructor
public class GeneratedReport {

    /**
     * Map which contains target report file for each output types
     */
    private final Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles;

}
