package com.company.product.api.hypervisors.physical.bmr;

import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;

import java.io.File;

/**
 * Remote API of bare-metal recovery: the recovery session of a machine booted from the recovery
 * media and its recovery, the recovery ISO and bootable media written on a remote machine.
 */
public interface BmrManagement {

    CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request) throws Exception;

    RecoveryInfo checkRecoverySession(String sessionUuid);

    void recover(StartRecoverRequest request) throws Exception;

    void stop(String restoreId);

    void removeRecoverySession(String sessionUuid);

    File getIso(GetIsoRequestDto request) throws Exception;

    void createBootableMedia(CreateBootableMediaRequestDto request) throws Exception;

    CheckConnectionResponseDto checkConnection(CreateBootableMediaRequestDto request);

    CheckPathResponseDto checkPath(CreateBootableMediaRequestDto request, String path) throws Exception;
}
