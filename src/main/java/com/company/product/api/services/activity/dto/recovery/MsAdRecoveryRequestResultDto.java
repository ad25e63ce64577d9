/*
 * Keeps the settings of an Active Directory object recovery so the activity can be repeated: the
 * session, the overwrite, recovery type and location choices, the items, the target and database
 * paths, and the password and DIT options. Setters chain, and equality ignores inherited fields.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An Active Directory object recovery activity, to be run again.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class MsAdRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private MsAdRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private MsAdRecoveryRequest.RECOVERY_TYPE recoveryType;
    private MsAdRecoveryRequest.LOCATION location;
    private List<String> items;
    private String path;
    private String databasePath;
    private MsAdRecoveryRequest.USER_PASSWORD userPassword;
    /**
     * Both flags are primitives, so a new instance reads false and never null.
     */
    private boolean ditRecovery;
    private boolean stopADInstance;
}
