/*
 * Supplies Office 365 licensing data by collecting the licensed users behind a job's protected
 * items. getJobObjectSourceInfo walks each job object, resolving either the object's own source
 * item or, for sites, the item of each normal component mapping, and gathers their licensed unit
 * identifiers. checkLimitedItemUsage and addJobState both start from that list, the first to judge
 * the Office 365 user limit and the second to record job state. updateDescription builds a
 * readable label for one licensed unit, and getLicensedUnitIdentifiers fills in member names for
 * Team and SharePoint items.
 */
package com.company.product.hypervisors.office365.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365LicensingIntegration extends AbstractSharedLicensingIntegration {

  @Autowired
  private ExchangeMailboxService exchangeMailboxService;

  @Override
  public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
    try {
      Job job = request.getJob();
      JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);

      List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();

      LicensingJobStatus.LIMIT_STATE limitState = determineOffice365UserLimitViolationState(request, jobOffice365UserSources);

      return new CheckLimitedItemUsageResponse(
        Collections.emptyList(), Collections.<LicensedUnitIdentifier>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(),
        Collections.<LicensedUnitIdentifier>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(),
        jobOffice365UserSources,
        Collections.emptyList(), Collections.emptyList(),
        request.getSocketState(), limitState
      );

    } catch (Throwable t) {
      // Every throwable, errors and runtime exceptions included, is wrapped so callers see a
      // single LicensingIntegrationException type.
      throw new LicensingIntegrationException(t);
    }
  }

  @Override
  public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {

    // Identifiers are merged into this map through addToMap, so entries with the same key collapse
    // into one; the returned list is the map's values in no set order.
    Map<String, LicensedUnitIdentifier> userMap = new HashMap<>();
    gr.read(() -> {

      // The passed job goes through gr.reattach inside the callback, and only the returned job's
      // objects are read.
      Job job = gr.reattach(outerJob);
      List<JobObject> jobObjects = job.getObjects();

      for (JobObject jo : jobObjects) {
        String sourceVid = jo.getSourceVid();
        // Site objects contribute through their component mappings rather than their own vid;
        // mappings that are not normal, and mapped vids with no inventory item, are skipped.
        if (InventoryTypeService.isSite(sourceVid)) {
          for (ComponentMapping cm : jo.getComponentMappings()) {
            if (cm.isNormal()) {
              O365Item bo = InventoryUtils.get(gr, cm.getSourceVid());
              if (bo == null) {
                continue;
              }
              Set<LicensedUnitIdentifier> licensedUnitIdentifiers = getLicensedUnitIdentifiers(bo);
              if (CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers)) {
                addToMap(userMap, licensedUnitIdentifiers);
              }
            }
          }
        } else {
          // Any other object is resolved by its own source vid; a missing item is skipped with
          // continue so the loop moves on to the next job object.
          O365Item bo = InventoryUtils.get(gr, sourceVid);
          if (bo == null) {
            continue;
          }
          Set<LicensedUnitIdentifier> licensedUnitIdentifiers = getLicensedUnitIdentifiers(bo);
          if (CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers)) {
            addToMap(userMap, licensedUnitIdentifiers);
          }
        }
      }
    });
    return new JobObjectSourceInfoResponse(new ArrayList<>(userMap.values()),
      Collections.emptyList(),
      Collections.emptyList());
  }

  private LicensingJobStatus.LIMIT_STATE determineOffice365UserLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobOffice365UserSources) {
    // A null limit means no cap: the job counts as within limits and the service is not asked.
    // With a limit of 5, the service's answer for the job's users decides, and it is handed to the
    // shared violation logic with the Office 365 users unit type.
    Integer maxCount = request.getOffice365UserLimit();
    boolean isJobInLimits = maxCount == null || licensedUnitsManagementService.isJobInOffice365UserLimits(maxCount, request.getJob(), jobOffice365UserSources);
    return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.OFFICE365_USERS, maxCount, isJobInLimits);
  }

  @Override
  public void addJobState(Job job) throws Exception {
    // The source list is recomputed from the job rather than reused from an earlier check.
    JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
    List<LicensedUnitIdentifier> jobOffice365UserSources = jobSources.getSourceItems();

    AddJobStateRequest request = new AddJobStateRequest(job.getId(), job.getHvType(), jobOffice365UserSources);
    licensedUnitsManagementService.addJobState(request);
  }

  @Override
  public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
    LicensingConstants.PROPERTY property;
    // Only the two create-permission classes map to Office 365 properties; any other class throws
    // FeatureNotSupportedException.
    switch (propertyClass) {
      case JOB_CAN_CREATE_FOR_HYPERVISOR:
        property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_OFFICE365;
        break;
      case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
        property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365;
        break;
      default:
        throw new FeatureNotSupportedException("unsupported class: "+propertyClass);
    }
    return property;
  }

  @Override
  public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
    return AllocationInfo.UNIT_TYPE.OFFICE365_USERS;
  }

  @Override
  public void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier) {
    try {
      gr.read(() -> {
        String mailboxVid = null;
        String oneDriveVid = null;
        String teamVid = null;
        String sharePointVid = null;
        // Each kind keeps the last matching vid, so a unit with two mailbox vids is described by
        // the later one; vids of any other kind are ignored.
        for(String vid : licensedUnitIdentifier.getProtectedVids()){
          if (InventoryTypeService.isMailbox(vid)){
            mailboxVid = vid;
          } else if (InventoryTypeService.isDrive(vid)){
            oneDriveVid = vid;
          } else if(InventoryTypeService.isSite(vid)){
            sharePointVid = vid;
          }else if(InventoryTypeService.isTeam(vid)){
            teamVid = vid;
          }
        }
        String accountName = "";
        String username = "";
        // User and account names come from the first kind present in the order mailbox, OneDrive,
        // SharePoint, Team; with none present both stay empty strings.
        if(mailboxVid != null) {
          ExchangeMailbox mailbox = InventoryUtils.getExisting(gr, mailboxVid);
          username = mailbox.getName();
          accountName = mailbox.getDiscoveryItem().getName();
        }else if(oneDriveVid != null){
          OneDrive oneDrive = InventoryUtils.getExisting(gr, oneDriveVid);
          username = oneDrive.getOwnerName();
          accountName = oneDrive.getDiscoveryItem().getName();
        } else if(sharePointVid != null){
          SharePoint sharePoint = InventoryUtils.getExisting(gr, sharePointVid);
          ExchangeMailbox mailbox = null;
          try {
            // The unit's identifier is looked up as a mailbox guid under the site's discovery
            // item; a lookup failure is reported through alerter and, like a missing mailbox,
            // leaves the raw identifier as the user name.
            mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(sharePoint.getDiscoveryItem(), licensedUnitIdentifier.getIdentifier());
          } catch (Office365DiscoveryServiceException e1) {
            alerter.error(e1);
          }
          if(mailbox != null){
            username = mailbox.getName();
          } else {
            username = licensedUnitIdentifier.getIdentifier();
          }
          accountName = sharePoint.getDiscoveryItem().getName();
        } else if(teamVid != null){
          Team team = InventoryUtils.getExisting(gr, teamVid);
          ExchangeMailbox mailbox = null;
          try {
            // Teams use the same mailbox lookup and identifier fallback as sites.
            mailbox = exchangeMailboxService.getByDiscoveryItemAndGuid(team.getDiscoveryItem(), licensedUnitIdentifier.getIdentifier());
          } catch (Office365DiscoveryServiceException e1) {
            alerter.error(e1);
          }
          if(mailbox != null){
            username = mailbox.getName();
          } else {
            username = licensedUnitIdentifier.getIdentifier();
          }
          accountName = team.getDiscoveryItem().getName();
        }

        // Locations are listed in the fixed order mailbox, OneDrive, SharePoint, Team, whichever
        // kind supplied the names.
        List<String> protectedLocations = new ArrayList<>();
        if(mailboxVid != null) {
          protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(mailboxVid).getDisplayName().toString());
        }
        if(oneDriveVid != null) {
          protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(oneDriveVid).getDisplayName().toString());
        }
        if(sharePointVid != null) {
          protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(sharePointVid).getDisplayName().toString());
        }
        if(teamVid != null) {
          protectedLocations.add(InventoryTypeService.getTypeInfoFromVid(teamVid).getDisplayName().toString());
        }

        // With account name A, user name U, and mailbox plus OneDrive vids, this gives "A > U ("
        // followed by the two type display names joined by ", " and a closing parenthesis; with no
        // recognized vid it gives " >  ()".
        String description = accountName + " > " + username + " (" + StringUtils.join(protectedLocations, ", ") + ")";

        licensedUnitIdentifier.setDescription(description);
      });
    } catch (Exception e) {
      // Any exception in the read is reported and swallowed, and because setDescription is the
      // final step, the unit's description stays unchanged.
      alerter.error(e);
    }
  }

  private Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers(O365Item o365Item) {
    // A null item yields an empty set; for a non-null item, its own set, which may be null or
    // empty, is returned as the same object.
    if(o365Item == null){
      return Collections.emptySet();
    }
    Set<LicensedUnitIdentifier> licensedUnitIdentifiers = o365Item.getLicensedUnitIdentifiers();
    if(CollectionUtils.isNotNullAndNotEmpty(licensedUnitIdentifiers)) {
      // Only Team and SharePoint items are enriched: their member guids are resolved to names in
      // one batch call, and each identifier equal to a pair's first element takes the second as
      // both resource name and description. For member guid g with pair (g, N), the identifier g
      // gets N; identifiers without a pair keep their values.
      if (o365Item instanceof Team || o365Item instanceof SharePoint) {
        List<String> memberGuids = o365Item instanceof Team ? ((Team) o365Item).getMembers() : ((SharePoint) o365Item).getMembers();
        if (!memberGuids.isEmpty()) {
          List<Pair<String, String>> results = exchangeMailboxService.getNamesByGuids(memberGuids);
          for (LicensedUnitIdentifier lui : licensedUnitIdentifiers) {
            Pair<String, String> pair = results.stream().filter(p -> p.getOne().equals(lui.getIdentifier())).findFirst().orElse(null);
            if(pair != null){
              lui.setResourceName(pair.getTwo());
              lui.setDescription(pair.getTwo());
            }
          }
        }
      }
    }
    return licensedUnitIdentifiers;
  }

}
