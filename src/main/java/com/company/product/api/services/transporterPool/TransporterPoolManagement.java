package com.company.product.api.services.transporterPool;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporterPool.dto.EditTransporterPoolDto;
import com.company.product.api.services.transporterPool.dto.TransporterPoolDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of transporter pools (named groups of transporters a job can use).
 */
public interface TransporterPoolManagement {

    List<TransporterPoolDto> getTransporterPools() throws TransporterPoolManagementException;

    /**
     * The pool with the transporters it holds.
     */
    EditTransporterPoolDto getTransporterPoolForEditing(Long id) throws TransporterPoolManagementException;

    /**
     * Creates the pool (no id) or updates it, and makes the listed transporters its members. Returns its id.
     */
    Long createOrUpdate(EditTransporterPoolDto dto) throws TransporterPoolManagementException;

    /**
     * One check per transporter the save would take out of the pool.
     */
    List<OperationCheckResponseDto> canSave(EditTransporterPoolDto dto) throws TransporterPoolManagementException;

    OperationCheckResponseDto canRemove(Long id) throws TransporterPoolManagementException;

    void remove(Long id) throws TransporterPoolManagementException;

    ListResponse<TransporterPoolDto> listTransporterPool(ListRequest request) throws TransporterPoolManagementException;
}
