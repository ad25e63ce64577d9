package com.company.product.api.services.support.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A support bundle as the console shows it: its state, whether it was sent, and the errors of its last run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SupportBundleDto {

    private Long id;
    private String name;
    private String state;
    private Boolean sent;
    private Long size;
    private List<String> errors;
}
