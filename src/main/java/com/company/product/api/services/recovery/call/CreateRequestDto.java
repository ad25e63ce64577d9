package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Opening of an item recovery session on a recovery point: the recovery point, the item of the
 * backup, the transporter to open it on and the password of an encrypted backup.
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
    @ToString.Exclude
    private Long savepointEncryptionPasswordId;
}
