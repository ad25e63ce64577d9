package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A session opened on a Nimble array (POST /v1/tokens).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleSessionDto {
    private String id;
    private String sessionToken;
    private String userName;
}
