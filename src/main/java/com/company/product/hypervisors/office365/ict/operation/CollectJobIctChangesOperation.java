/*
 * Decides whether an Office 365 backup job should run, skip or fail for one source object, and
 * which modifications and alarms go with that result. doCheckSourceObjectForIct accepts only a Job
 * parent of BACKUP type, merges the source-item update check with checkBackup, and post-processes
 * both results into one response. For a SharePoint top-level site, checkBackup walks its sub-sites
 * against the object's component mappings, reports newly found accessible sub-sites, and reports
 * mappings whose site is no longer found. Mailbox checks call the Exchange Graph service, keep
 * per-GUID results in thread-local maps that the alarm method reads later, and save negative
 * results as flags on the mailbox. The maps are cleared when each check request ends.
 */
package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError269;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError313;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError397;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError424;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError425;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.NotSupportedGuestMailboxAlarm;
import com.company.product.services.ict.events.SharePointNewSubSiteAddedAlarm;
import com.company.product.services.ict.events.UnlicensedItemAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365CollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

  @Autowired
  SharePointService sharePointService;

  @Autowired
  @Qualifier("AlerterDump")
  protected Alerter alerterDump;

  /**
   * REST API results keyed by mailbox GUID, filled by isSourceItemValid and read by
   * showInvalidSourceItemAlarm. Being per thread, concurrent checks on different threads never see
   * each other's entries.
   */
  protected final ThreadLocal<Map<String, Boolean>> mailboxRestApiEnabledCache = ThreadLocal.withInitial(HashMap::new);
  /**
   * Group-member results keyed by mailbox GUID; non-group mailboxes, and runs where the member
   * check is not required, are stored as true.
   */
  protected final ThreadLocal<Map<String, Boolean>> groupMailboxHasMemberCache = ThreadLocal.withInitial(HashMap::new);


  /**
   * Any failure is wrapped in IctServiceException, including the FeatureNotSupportedException
   * thrown for a non-Job parent or a non-backup job. The finally block empties both thread-local
   * caches whether the check returns or throws.
   */
  @Override
  protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct (RunIctOnSourceObjectRequest request) throws IctServiceException {
    try {
      RunIctOnSourceObjectResponse newResponse = new RunIctOnSourceObjectResponse();

      SourceObject sourceObject = request.getSourceObject();
      Identifiable sourceObjectParent = request.getSourceObjectParent();
      EventConstants.ACTIVITY activity = request.getActivity();
      IctService.REASON reason = request.getReason();

      if (!(sourceObjectParent instanceof Job))
        throw new FeatureNotSupportedException();

      Job job = (Job) sourceObjectParent;

      switch (job.getType()) {
        case BACKUP:
          // Java evaluates arguments left to right, so updateSourceItem runs before checkBackup,
          // and both results reach postprocessCheckResponse together.
          List<CheckResult> checkResultList = CollectionUtils.arl(
            updateSourceItem(toCheckRequest(request), newResponse)
            , checkBackup(reason, activity, newResponse, sourceObject, sourceObjectParent));
          postprocessCheckResponse(newResponse, checkResultList);
          return newResponse;
      }

      // Job types other than BACKUP leave the switch and end here.
      throw new FeatureNotSupportedException();
    } catch (Throwable t) {
      throw new IctServiceException(t);
    } finally {
      clearCheckCache();
    }
  }

  @Override
  protected Class<? extends Enum> getValidTypeClass () {
    return Office365Constants.TYPE.class;
  }

  /**
   * Only a missing item or a SharePoint item can change the NEUTRAL/NEUTRAL default; any other
   * found item, such as a mailbox, returns a neutral result from this method.
   */
  @Override
  protected CheckResult checkBackup (IctService.REASON reason
    , final EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, final SourceObject sourceObject
    , final Identifiable sourceObjectParent) throws Exception {
    RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
    RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

    // A null result means the vid no longer resolves to an inventory item.
    SourceItem sourceItem = (SourceItem) InventoryUtils.get(gr, sourceObject.getSourceVid());
    if (sourceItem == null || sourceItem instanceof SharePoint) {

      Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
      Job job = ictOperationUtilityService.getJob(sourceObjectParent);

      if (sourceItem == null) {
        alerter.l7error(logPrefixOptions, "services.job.ict.si.inaccessible3", new Object[] {sourceObject.getSourceVid()});
        // A vanished item is skipped, and retry is prohibited.
        return new CheckResult(RunIctOnSourceObjectResponse.RUN.SKIP, RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
      } else {
        // checkComponentMappings removes the entry of every site it still finds from this map, so
        // whatever remains afterwards is what gets reported as removed.
        final Map<String, ComponentMapping> mappingsToRemove = sourceObject.getComponentVidToMapping();
        CheckResult checkResult = checkComponentMappings(job, sourceObject, (SharePoint) sourceItem, activity, reason, mappingsToRemove, response);
        // Only a non-neutral mapping result overrides the defaults; checkComponentMappings
        // produces only FAIL with PROHIBITED as such a result.
        if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
          run = checkResult.getRun();
          retry = checkResult.getRetry();
        }

        // Example: mappings exist for the top site and sub-sites A and B, but only the top site
        // and A are found; B stays in the map and goes into VmMappingsRemovedEvent.
        if ( !(mappingsToRemove.isEmpty()) ) {
          response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
        }
      }
    }

    return new CheckResult(run, retry);
  }


  /**
   * Returns FAIL with PROHIBITED only for a job run where no site has a valid mapping. As side
   * effects it drains mappingsToRemove and adds an alarm for each new accessible sub-site.
   */
  private CheckResult checkComponentMappings (Identifiable sourceObjectParent, SourceObject sourceObject
    , SharePoint topLevelSite, EventConstants.ACTIVITY activity, IctService.REASON reason
    , Map<String, ComponentMapping> mappingsToRemove, RunIctOnSourceObjectResponse response) throws Exception {
    boolean topLevelSiteAccessible = topLevelSite.isAccessible();
    boolean hasValidSiteMappings = false;
    RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
    RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
    Job job = ictOperationUtilityService.getJob(sourceObjectParent);

    Map<String, ComponentMapping> currentMappings = sourceObject.getComponentVidToMapping();
    List<SharePoint> plannedToAddList = new ArrayList<>();
    // The list returned by the service must accept add. The top-level site is appended last, so
    // sub-sites are visited in the order the service returns them.
    List<SharePoint> siteCheckList = sharePointService.getByTopLevelSite(topLevelSite);
    siteCheckList.add(topLevelSite);
    for (SharePoint siteCheck : siteCheckList) {
      // Skip sites that are not found while the top-level site is accessible.
      if (topLevelSiteAccessible && siteCheck.getCondition().isNotFound()) continue;

      // A site that still exists is taken out of the mappings to remove.
      ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(siteCheck));

      // No mapping means the site was never mapped, so it is a candidate new sub-site.
      if (mapping == null) {
        SharePoint parentSite = siteCheck.getParentSite();
        // Top-level site.
        if (parentSite == null) continue;

        ComponentMapping parentSiteMapping = currentMappings.get(InventoryTypeService.toVid(parentSite));
        // A new sub-site is added only under a mapped, not skipped parent or a parent planned to be added.
        if (!plannedToAddList.contains(parentSite) && (parentSiteMapping == null || parentSiteMapping.isSkipped())) continue;
        // Inaccessible new sub-sites are neither planned nor reported, and they do not count as
        // valid.
        if (siteCheck.isAccessible()) {
          plannedToAddList.add(siteCheck);
          response.addToModification(new SharePointNewSubSiteAddedAlarm(job, siteCheck, parentSite));
          hasValidSiteMappings = true;
        }
      }
      // A skipped mapping is still removed from mappingsToRemove, but it does not make the job
      // runnable.
      if (mapping != null && !mapping.isSkipped()) {
        hasValidSiteMappings = true;
      }
    }

    // A job run fails when no site has a valid mapping.
    if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidSiteMappings) {
      alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, topLevelSite
        , eventRenderingService.describe(activity, CommonConstants.HvType.OFFICE365, sourceObject.getSourceVid())));
      run = RunIctOnSourceObjectResponse.RUN.FAIL;
      retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
    }

    return new CheckResult(run, retry);
  }

  /**
   * Guest and license alarms are raised only when invalid items are not auto-removed. The cached
   * REST and member results pick between paired events: 269 or 424, and 397 or 425.
   */
  @Override
  protected void showInvalidSourceItemAlarm (SourceItem sourceItem, Job job, final EventConstants.ACTIVITY activity
    , final CommonConstants.HvType hvType, boolean autoRemoveNotFoundOrInvalid) {
    if (sourceItem == null || !(sourceItem instanceof ExchangeMailbox)) return;

    ExchangeMailbox mb = (ExchangeMailbox) sourceItem;
    if (!autoRemoveNotFoundOrInvalid) {
      if (mb.getUserType() == ExchangeMailbox.USER_TYPE.GUEST) {
        alerter.alarmError(EventConstants.SOURCE.ICT, new NotSupportedGuestMailboxAlarm(job, sourceItem
          , eventRenderingService.describe(activity, hvType)));
      }
      if (!mb.isHasLicense()) {
        alerter.alarmError(EventConstants.SOURCE.ICT, new UnlicensedItemAlarm(job, sourceItem
          , eventRenderingService.describe(activity, hvType)));
      }
    }

    // A null entry, such as after the discovery path that reads stored flags instead of filling
    // the cache, raises no alarm.
    Boolean enabled = mailboxRestApiEnabledCache.get().get(mb.getGuid());
    if (Boolean.FALSE.equals(enabled)) {
      if (!autoRemoveNotFoundOrInvalid) {
        alerter.alarmError(EventConstants.SOURCE.ICT, new EventError269(job, sourceItem));
      } else {
        alerter.alarmError(EventConstants.SOURCE.ICT, new EventError424(job, sourceItem));
      }
    }

    if (Objects.equals(mb.getMailboxType(), ExchangeMailbox.MAILBOX_TYPE.GROUP)) {
      Boolean hasMember = groupMailboxHasMemberCache.get().get(mb.getGuid());
      if (Boolean.FALSE.equals(hasMember)) {
        if (!autoRemoveNotFoundOrInvalid) {
          alerter.alarmError(EventConstants.SOURCE.ICT, new EventError397(job, sourceItem));
        } else {
          alerter.alarmError(EventConstants.SOURCE.ICT, new EventError425(job, sourceItem));
        }
      }
    }
  }

  /**
   * Items other than mailboxes are valid whenever present. Mailboxes are checked for a license
   * first, then for REST support, then for group members, and the first failing check ends the
   * method.
   */
  @Override
  protected boolean isSourceItemValid (SourceItem sourceItem, IctService.REASON reason) {
    if (sourceItem == null)
      return false;

    if ( !(sourceItem instanceof ExchangeMailbox) )
      return true;

    ExchangeMailbox mailbox = (ExchangeMailbox) sourceItem;
    if (!isMailboxLicenseValid(mailbox)) {
      return false;
    }

    // After discovery, the flags saved by earlier service checks are trusted, so no service call
    // is made.
    if (reason == IctService.REASON.AFTER_HYPERVISOR_DISCOVERY) {
      // Use the flags stored on the mailbox instead of calling the service.
      if (mailbox.isRestNotSupported()) return false;
      if (isGmMemberCheckRequired() && mailbox.isHasNoMember()) return false;
    } else {
      // computeIfAbsent calls the service at most once per GUID until the cache is cleared.
      Boolean enabled = mailboxRestApiEnabledCache.get().computeIfAbsent(mailbox.getGuid(), guid -> isMailboxRestApiEnabled(mailbox));
      if ( !enabled ) return false;

      // The member check runs only when REST is enabled, because the previous line returns first.
      if ( !groupMailboxHasMemberCache.get().computeIfAbsent(mailbox.getGuid(), guid -> isGmHasMember(mailbox)) ) return false;
    }

    return true;
  }

  /**
   * && binds tighter than ||, so the result is (not guest and licensed) or shared. Example: an
   * unlicensed shared mailbox is valid, while a licensed guest mailbox that is not shared is not.
   */
  private boolean isMailboxLicenseValid(ExchangeMailbox mailbox) {
    // License is not required for shared mailboxes.
    return ((mailbox.getUserType() != ExchangeMailbox.USER_TYPE.GUEST) && mailbox.isHasLicense()
      || Objects.equals(mailbox.getMailboxType(), ExchangeMailbox.MAILBOX_TYPE.SHARED));
  }

  /**
   * try-with-resources closes the service after the call. A false result is saved on the mailbox
   * before returning, and that saved flag is what the discovery path of isSourceItemValid reads.
   */
  private boolean isMailboxRestApiEnabled (ExchangeMailbox mailbox) {
    try (ExchangeGraphService exchangeGraphService = createService(mailbox, createLogger())) {
      boolean isSupported = exchangeGraphService.isMailboxEnabledForRestApi(mailbox.getGuid());
      if (!isSupported) {
        // The flag is set on the instance returned by gr.reattach and saved inside writeInNew, not
        // on the mailbox that was passed in.
        gr.writeInNew(() -> {
          ExchangeMailbox localMailbox = gr.reattach(mailbox);
          localMailbox.setRestNotSupported(true);
          gr.saveAndFlush(localMailbox);
        });
      }
      return isSupported;
    } catch (Exception e) {
      alerterDump.l7error("office365.services.job.ict.mailbox.api.check.failed", new Object[] {mailbox.getGuid(), e});
      return true;
    }
  }

  /**
   * Returns true without a service call for non-group mailboxes or when the setting does not
   * require the check. Like the REST check, it saves a negative result and treats errors as true.
   */
  private boolean isGmHasMember (ExchangeMailbox mailbox) {
    if (!Objects.equals(mailbox.getMailboxType(), ExchangeMailbox.MAILBOX_TYPE.GROUP))
      return true;

    if (!isGmMemberCheckRequired())
      return true;

    try (ExchangeGraphService exchangeGraphService = createService(mailbox, createLogger())) {
      boolean hasMember = exchangeGraphService.isGroupContainsMember(mailbox.getGuid());
      if (!hasMember)
        gr.writeInNew(() -> {
          ExchangeMailbox localMailbox = gr.reattach(mailbox);
          localMailbox.setHasNoMember(true);
          gr.saveAndFlush(localMailbox);
        });
      return hasMember;
    } catch (Exception e) {
      alerterDump.l7error("office365.services.job.ict.gm.has.member.check.failed", new Object[] {mailbox.getGuid(), e});
      return true;
    }
  }

  /**
   * Reads the setting as master on every call, defaulting to MS_GRAPH_API, which means no check.
   * The one-element array lets the anonymous closure hand the value back, since it cannot assign a
   * local variable.
   */
  private boolean isGmMemberCheckRequired () {
    final CommonConstants.O365_MAILBOX_API_TYPE[] mode = new CommonConstants.O365_MAILBOX_API_TYPE[1];
    new RunAsClosureNoReturn() {
      @Override
      public void execute () throws Exception {
        mode[0] = settingsService.getEnumValue("system.o365.mailbox.api.mode"
          , CommonConstants.O365_MAILBOX_API_TYPE.MS_GRAPH_API, CommonConstants.O365_MAILBOX_API_TYPE.class);
      }
    }.runAsMasterNoException();
    return mode[0] != CommonConstants.O365_MAILBOX_API_TYPE.MS_GRAPH_API;
  }

  @NotNull
  private LoggerInfo createLogger () {
    return new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
  }

  /**
   * Protected factory used for every Graph service this class opens, so a subclass can supply its
   * own.
   */
  protected ExchangeGraphService createService (ExchangeMailbox mailbox, LoggerInfo loggerInfo) throws Exception {
    return Office365Utils.createExchangeService(gr, mailbox, loggerInfo);
  }

  /**
   * Returns true only for an inaccessible mailbox whose probe call fails with an expired Azure
   * client secret, after raising EventError313. A successful probe, any other exception or any
   * other item returns false, and the probe's result is ignored.
   */
  @Override
  protected boolean notifySourceItemNotAvailableInsteadOfIct2 (Job job, SourceItem sourceItem
      , Hierarchical.CONDITION condition, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
    if (!(sourceItem instanceof ExchangeMailbox)) return false;
    if (condition != Hierarchical.CONDITION.INACCESSIBLE) return false;

    ExchangeMailbox mailbox = (ExchangeMailbox) sourceItem;
    try (ExchangeGraphService exchangeGraphService = createService(mailbox, createLogger())) {
      exchangeGraphService.isMailboxEnabledForRestApi(mailbox.getGuid());
    } catch (Exception e) {
      if (Office365Utils.isExpiredAzureClientSecretThrowable(e)) {
        alerter.alarmError(EventConstants.SOURCE.ICT
          , new EventError313(job, sourceItem, eventRenderingService.describe(activity, hvType, sourceVid)));
        return true;
      }
    }
    return false;
  }

  /**
   * remove() drops this thread's maps; the next get() builds a new empty HashMap through
   * withInitial.
   */
  private void clearCheckCache () {
    mailboxRestApiEnabledCache.remove();
    groupMailboxHasMemberCache.remove();
  }
}
