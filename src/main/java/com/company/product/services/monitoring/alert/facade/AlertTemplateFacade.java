/*
 * Exposes alert-template and alert-history operations as a remoting API. Each public method turns
 * its API DTO or enum arguments into a service-layer request and hands it to AlertTemplateService.
 * Hypervisor types are mapped from ApiConstants.HvType to CommonConstants.HvType through
 * DtoHelperService on each call that takes one. Each public method is guarded by a Spring Security
 * permission, and saving also passes a SpEL check before its body runs. Failures are rethrown as
 * AlertTemplateManagementException, except node lookup, which goes to InventoryNodeService and
 * wraps failures in InventoryManagementException.
 */
package com.company.product.services.monitoring.alert.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagement;
import com.company.product.api.services.monitoring.alert.AlertTemplateManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AlertTemplateManagement.class)
public class AlertTemplateFacade implements AlertTemplateManagement {

    @Autowired @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private AlertTemplateService alertTemplateService;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Cleans the requested sort, copies the filter, the total-count flag, the search flag and the
     * converted hypervisor type into an AlertTemplatesRequest, then wraps the service's items and
     * total in a ListResponse.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException {
        try{
            // Runs before the filter is copied because the same filter object goes to the service,
            // so an unsortable first sort key must already be replaced in place. A null requestDto
            // passes this step but fails on the next statement, and that NullPointerException is
            // wrapped below.
            sanitizeSortInRequest(requestDto);
            AlertTemplatesRequest request = new AlertTemplatesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));

            AlertTemplatesResponse response = alertTemplateService.listAlertTemplates(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch(Exception e){
            // Any failure in the try, including conversion errors and a null request, reaches the
            // caller as AlertTemplateManagementException with the original as its cause.
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try{
            return alertTemplateService.getAlertTemplateSummary(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e){
            throw new AlertTemplateManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            // The null check sits inside the try, so whatever assertNotNull throws for a missing
            // vid reaches the caller wrapped in AlertTemplateManagementException.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"alertVid"});
            return alertTemplateService.getAlertTemplate(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch(Exception e){
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Copies every editable template field into a SaveAlertTemplateRequest, converting type,
     * severity and hypervisor type to their service enums, and passes it to the service flagged as
     * async.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @PreAuthorize("@AlertTemplateSecurityCheckService.canSave(#dto)")
    public void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException {
        // Unlike the vid check in getAlertTemplate, this check is outside the try, so a null dto
        // surfaces as the validation error itself and is not wrapped.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});

        try {
            SaveAlertTemplateRequest request = new SaveAlertTemplateRequest()
                    .setVid(dto.getVid())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setEmailAddress(dto.getEmailAddress())
                    .setIsSentMail(dto.isSentMail())
                    .setType(DtoHelperService.convertTo(AlertTemplate.ALERT_TYPE.class, dto.getType()))
                    .setSeverity(DtoHelperService.convertTo(AlertTemplate.SEVERITY_TYPE.class, dto.getSeverity()))
                    .setRules(dto.getRules())
                    .setContainers(dto.getContainers())
                    .setObjects(dto.getObjects())
                    .setExcludedVid(dto.getExcludedVid())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()));
            // The async flag is set apart from the chained setters; any behaviour tied to it lives
            // in AlertTemplateService.saveAlertTemplate.
            request.setAsync(true);
            alertTemplateService.saveAlertTemplate(request);
        } catch(Exception e){
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Enables or disables one template, identified by vid and hypervisor type.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException {
        try{
            // ENABLED.equals(...) tolerates a null argument, so only
            // MONITORING_ALERT_STATE.ENABLED yields true; any other state, or a null state, yields
            // false and disables the template. A null requestDto throws here and is wrapped below.
            AlertTemplateStateRequest request = new AlertTemplateStateRequest()
                    .setVid(requestDto.getVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setEnable(ApiConstants.MONITORING_ALERT_STATE.ENABLED.equals(requestDto.getState()));

            alertTemplateService.setAlertTemplateState(request);
        } catch(Exception e){
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Deletes every template whose vid is in the array in one service call; the array is forwarded
     * unchecked, so null or empty input is left to the service.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            alertTemplateService.deleteAlertTemplate(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch(Exception e){
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Takes the same request DTO as listAlertTemplates but skips sort sanitizing, so the filter's
     * sort keys reach the service exactly as sent.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public ListResponse<AlertHistoryDto> listAlertHistories(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException {
        try {
            AlertHistoriesResponse response = alertTemplateService.listAlertHistories(new AlertHistoriesRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType())));
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Dismisses history entries by numeric id for one hypervisor type; the ids array is forwarded
     * unchecked.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void dismissAlertHistories(Long[] ids, ApiConstants.HvType hvType) throws AlertTemplateManagementException {
        try {
            alertTemplateService.dismissAlertHistories(ids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception e) {
            throw new AlertTemplateManagementException(e);
        }
    }

    /**
     * Looks up inventory nodes for the given vids; master-tenant calls are allowed, and it needs
     * only the basic inventory view permission rather than the alert permissions.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BASIC_INVENTORY")
    public ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException {
        ValidationUtils.assertNotNull(vidList, "common.error.empty.value", new Object[]{"vidList"});
        // Both checks run before the try, so their failures are not wrapped. The vid count is
        // checked by assertInRange against the bounds 1 and 20000, so an empty array is rejected
        // with the array-length message.
        ValidationUtils.assertInRange(vidList, 1, 20000, "common.error.array.length", new Object[]{"vidList", 1, 20000});

        try {
            InventoryNode[] nodes = inventoryNodeService.getExistingOnly(fillInExtendedInfo, vidList);
            return new ListResponse<>(Arrays.asList(nodes));
        } catch (Throwable t) {
            // Catches Throwable rather than Exception, so Errors as well as exceptions from the
            // lookup are rethrown as InventoryManagementException.
            throw new InventoryManagementException(t);
        }
    }

    /**
     * Checks only the first sort key: if AlertTemplateFilter.isSortable rejects it, it is
     * overwritten with "updated" and later keys are kept. For example, sorts ["bogus", "name"]
     * become ["updated", "name"] when "bogus" is not sortable. The list is changed in place, so
     * the caller's DTO sees the new value.
     */
    private void sanitizeSortInRequest(AlertTemplatesRequestDto requestDto) {
        // With no DTO or no filter there is nothing to clean.
        if (requestDto == null || requestDto.getFilter() == null){
            return;
        }
        // A null or empty sort list is left untouched.
        if (requestDto.getFilter().getSorts() != null && !requestDto.getFilter().getSorts().isEmpty()){
            String requested = requestDto.getFilter().getSorts().get(0);
            if (!AlertTemplateFilter.isSortable(requested)){
                requestDto.getFilter().getSorts().set(0, "updated");
            }
        }
    }

}
