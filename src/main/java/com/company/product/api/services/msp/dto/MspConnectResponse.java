package com.company.product.api.services.msp.dto;

import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of connecting to an MSP console, and the console's certificate (PEM) when it was
 * asked for.
 */
@Data
@Accessors(chain = true)
@ToString(exclude = "certificateDto")
public class MspConnectResponse {

    private AbstractConnectionResponse.RESULT result;
    private String reason;
    private byte[] certificateDto;

    public static MspConnectResponse ok() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.OK);
    }

    public static MspConnectResponse connectTimeout() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
    }

    /**
     * The address answers, but not as an MSP console of this product.
     */
    public static MspConnectResponse incompatibleProduct() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
    }
}
