package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.Comparator;

/**
 * Helpers shared by the protection coverage collectors.
 */
final class ProtectionCoverageCollectorUtils {

    private static final Comparator<String> CELL_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    private ProtectionCoverageCollectorUtils() {
    }

    /**
     * Sorts the rows by their cells, column by column, ignoring case (nothing for null data).
     */
    static void sortData(@N ProtectionInfoDto info) {
        if (info == null || info.getRows() == null) {
            return;
        }
        info.getRows().sort((a, b) -> {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                int c = CELL_ORDER.compare(a[i], b[i]);
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(a.length, b.length);
        });
    }
}
