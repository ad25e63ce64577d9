/*
 * Holds the user name and password used to sign in to an array; toString leaves the password out,
 * so logging the object does not print it.
 */
package com.company.product.lib.nimble.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An account of a Nimble array.
 */
@Getter
@Setter
@ToString(exclude = "password")
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleUserDto {
    private String userName;
    private String password;

    public HpeNimbleUserDto(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
