package com.company.product.services.msp.msp.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Class representing tenants data for connecting to MSP
 *
 */
@Getter
@Accessors(chain = true)
@Setter
public class MSPConnectionRequest {
    private boolean certificateChanged;
    private int portChanged = -1;
    private MSPInstallmentType type;

    public boolean isUpdate(){
        return MSPInstallmentType.UPDATE == type;
    }

    /**
     * Enum containing different types of installment procedures
     */
    public enum MSPInstallmentType {
        UPDATE, UNINSTALL, OTHERS
    }
}
