package com.company.product.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a selection list in the console: the text shown and the value sent back.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectListItem {
    private String name;
    private String value;
}
