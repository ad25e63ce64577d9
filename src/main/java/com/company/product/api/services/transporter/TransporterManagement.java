package com.company.product.api.services.transporter;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.storage.call.GetPackageVersionRequest;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's management of transporters (the data movers jobs run on).
 */
public interface TransporterManagement {

    ListResponse<TransporterHostDto> listTransporters(ListRequest request) throws TransporterManagementException;

    /**
     * Adds a generic (installed) transporter by its host: it must answer there with the key given. Returns its id.
     */
    Long addTransporter(AddTransporterRequest request) throws TransporterManagementException;

    /**
     * Changes a generic transporter; it must answer on its (new) host with its (new) key.
     */
    void updateTransporter(UpdateTransporterRequest request) throws TransporterManagementException;

    void changeTransporterPort(Long id, int newPort) throws TransporterManagementException;

    /**
     * True when a transporter answers on the host with the key given (none: no key).
     */
    boolean detectTransporterOnHost(String host, String key) throws TransporterManagementException;

    /**
     * Null when the transporter answers, else why it does not.
     */
    PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR pingTransporter(Long id) throws TransporterManagementException;

    GetTransporterStatusResponse getTransporterStatus() throws TransporterManagementException;

    TransporterListLoadResponse getTransportersLoad(List<Long> ids) throws TransporterManagementException;

    void discoverTransporter(Long id) throws TransporterManagementException;

    void discoverAllTransporters() throws TransporterManagementException;

    OperationCheckResponseDto canRemoveTransporter(Long id) throws TransporterManagementException;

    /**
     * With destroy, what the server deployed for the transporter (its VM or instance) is destroyed too.
     */
    void removeTransporter(Long id, Boolean destroy) throws TransporterManagementException;

    /**
     * The transporter and agent packages the server holds for download, of the kinds asked for.
     */
    PackagesInformationResponse getPackagesInformation(GetPackageVersionRequest request) throws TransporterManagementException;
}
