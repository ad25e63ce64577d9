package com.company.product.api.services.transporterPool.dto;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A pool with its member transporters, as edited in the console.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class EditTransporterPoolDto {

    private TransporterPoolDto transporterPool;
    private List<TransporterHostDto> transporters = new ArrayList<>();
}
