/*
 * Plugs NAS file shares into global search. Detail lookups turn an inventory vid into a response,
 * and query building hands the search text to separate protected and unprotected SQL query
 * builders. getProtectedItemDetail decodes the vid and picks the NAS type. For a file share it
 * loads the share through the resolver and attaches the jobs that use it as source or target.
 * Replica detail and replica queries yield no data for NAS, and every detail path wraps any
 * failure in GlobalSearchServiceException.
 */
package com.company.product.hypervisors.nas.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nas.globalsearch.dto.item.vm.FileShareInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.globalsearch.facade.query.search.protecteditem.GlobalSearchNasProtectedItemQuery;
import com.company.product.hypervisors.nas.globalsearch.facade.query.search.unprotecteditem.GlobalSearchNasUnprotectedItemQuery;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNasIntegration implements GlobalSearchHypervisorIntegration {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private GlobalSearchProtectedItemService globalSearchProtectedItemService;

  @Override
  public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
    try {
      // NAS has no replica data here, so callers get a response with no fields set.
      return new ReplicaDetailResponse();
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }

  @Override
  public ProtectedItemDetailResponse getProtectedItemDetail(String vid)
      throws GlobalSearchServiceException {
    try {
      // The vid is split into a type name (first) and a database id (second). The type name must
      // convert to a NAS_TYPE constant, and any conversion failure ends in the catch below.
      Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
      ApiConstants.NAS_TYPE fileShareType =
          DtoHelperService.convertTo(ApiConstants.NAS_TYPE.class, pair.getOne());

      // Only FILE_SHARE has detail; any other NAS type gets a blank response rather than an error.
      switch (fileShareType) {
        case FILE_SHARE:
          return getFileShareDetail(pair.getTwo());
        default:
          return new ProtectedItemDetailResponse();
      }

    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }

  @Override
  public List<String> buildProtectedItemQuery(String searchText) {
    // A new query builder is created on each call, so nothing is shared between searches.
    return new GlobalSearchNasProtectedItemQuery().buildSqlQueries(searchText);
  }

  @Override
  public List<String> buildUnprotectedItemQuery(String searchText) {
    return new GlobalSearchNasUnprotectedItemQuery().buildSqlQueries(searchText);
  }

  @Override
  public List<String> buildReplicaQuery(String searchText) {
    return null;
  }

  @Override
  public String getSubTypeString(Object subType) {
    // The subtype is used as an ordinal into PhysicalMachine.TYPE, so 0 maps to its first
    // constant. An out-of-range integer throws, and any non-Integer value yields null.
    if (subType instanceof Integer) {
      return PhysicalMachine.TYPE.values()[((Integer) subType).intValue()].toString();
    }
    return null;
  }

  @Override
  public void updateSubTypeItem(final ItemDto item) {
    // Nothing is required for NAS currently
  }

  private ProtectedItemDetailResponse getFileShareDetail(Long id)
      throws GlobalSearchServiceException {
    try {
      // The share is loaded by id and converted back to a vid, because the job lookup below takes
      // a vid rather than an id.
      NasFileShare fs = gr.get(NasFileShare.class, id);
      String vid = InventoryTypeService.toVid(fs);
      List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
      // The connection type is sent as the string form of its value, while name and path are
      // copied as they are.
      FileShareInfoDto fsInfo =
          new FileShareInfoDto().setName(fs.getName()).setPath(fs.getPath())
              .setConnectionType(fs.getConnectionType().toString());

      return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(fsInfo);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
