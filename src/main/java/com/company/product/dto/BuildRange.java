package com.company.product.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An inclusive range of build numbers (read from config/no-update-versions.json).
 */
@Data
@NoArgsConstructor
public class BuildRange {
    private int from;
    private int to;
}
