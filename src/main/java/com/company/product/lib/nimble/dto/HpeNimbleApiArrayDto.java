/*
 * Holds one array record's identity, model, serial and software version as strings; Lombok's
 * chained setters return the object, so all fields can be set in one expression.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An array of a Nimble group (/v1/arrays).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleApiArrayDto {
    private String id;
    private String name;
    private String model;
    private String serial;
    private String version;
}
