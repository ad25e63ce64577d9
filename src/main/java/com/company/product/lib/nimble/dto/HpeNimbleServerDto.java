package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Address of a Nimble array's REST API (port 5392 by default).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleServerDto {
    private String host;
    private Integer port;

    public HpeNimbleServerDto(String host, Integer port) {
        this.host = host;
        this.port = port;
    }
}
