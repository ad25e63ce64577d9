package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the recovered-users report shows: its header and the users with their new passwords.
 */
@Data
@NoArgsConstructor
public class RecoveredUserInfoDto {

    private HeaderInfoDto headerInfo;
    private List<MsAdUserInfo> userList;
}
