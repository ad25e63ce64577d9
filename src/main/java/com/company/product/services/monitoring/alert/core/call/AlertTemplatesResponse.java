/*
 * Holds alert template DTOs and a total, which the only constructor sets together; total is kept
 * separately, so it need not equal items.size().
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplatesResponse {
    private List<AlertTemplateDto> items;
    private int total;

    public AlertTemplatesResponse(List<AlertTemplateDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
