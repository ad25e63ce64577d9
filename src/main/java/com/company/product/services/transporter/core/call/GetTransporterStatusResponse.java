/*
 * Wraps one transporter status DTO. Lombok adds an all-args constructor taking that DTO, a getter
 * and a chainable setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterStatusDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetTransporterStatusResponse {
    private TransporterStatusDto transporterStatus;
}
