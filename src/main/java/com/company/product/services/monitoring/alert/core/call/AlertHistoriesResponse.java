/*
 * Holds a list of alert history DTOs and a total, which the only constructor requires together;
 * total is stored apart from items, so it need not equal items.size().
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertHistoriesResponse {
    private List<AlertHistoryDto> items;
    private int total;

    public AlertHistoriesResponse(List<AlertHistoryDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
