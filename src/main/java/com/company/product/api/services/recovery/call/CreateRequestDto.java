package com.company.product.api.services.recovery.call;

import com.company.product.services.flr.FlrConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opening of an item recovery session on a recovery point: the recovery point, the item of the
 * backup, the transporter to open it on, the password of an encrypted backup and the application
 * whose databases it opens.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CreateRequestDto {

    private Long savepointId;
    private String itemVid;
    private String transporterVid;
    /**
     * The application whose databases the session opens (e.g. Microsoft SQL Server), if any.
     */
    private FlrConstants.APP_TYPE applicationType;
    @ToString.Exclude
    private Long savepointEncryptionPasswordId;
}
