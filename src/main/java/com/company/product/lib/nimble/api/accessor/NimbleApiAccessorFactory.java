package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;

import org.springframework.stereotype.Component;

/**
 * Makes the REST clients of Nimble arrays; each call gives a new client (and session).
 */
@Component
public class NimbleApiAccessorFactory {

    public NimbleApiAccessor getNimbleApiAccessor(final HpeNimbleServerDto server, final HpeNimbleUserDto user) {
        return new NimbleApiAccessor(server, user);
    }
}
