/*
 * Declares the console's alert template operations, which pass the alert DTOs in and out. Most of
 * them are scoped by a hypervisor type, given as an argument or inside the request DTO. Failures
 * surface as AlertTemplateManagementException, except in getAlertTemplateNodes, which throws
 * InventoryManagementException.
 */
package com.company.product.api.services.monitoring.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * The console's monitoring alerts: alert templates (list, view, save, enable/disable, delete),
 * the alerts they fired (list, dismiss) and the inventory nodes they watch.
 */
public interface AlertTemplateManagement {

    /**
     * The request's filter, its loadTotalCount and searchByFilter flags and its hvType decide what
     * is listed.
     */
    ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException;

    AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Looks a template up by its vid within the given hypervisor type.
     */
    AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Takes the whole template; its hypervisor type travels inside the DTO rather than as a
     * separate argument.
     */
    void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException;

    void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException;

    /**
     * Deletes several templates in one call, by vid, within one hypervisor type.
     */
    void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * The fired alerts not dismissed, the latest first.
     */
    ListResponse<AlertHistoryDto> listAlertHistories(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException;

    /**
     * Alerts are dismissed by their numeric history ids, not by template vid.
     */
    void dismissAlertHistories(Long[] ids, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Calling this with no vids passes an empty array, not null.
     */
    ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
