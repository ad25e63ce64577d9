/*
 * Holds the result of a realtime object action: three optional timing values and the list of
 * virtual disks, exposed through plain getters and setters with no logic of their own.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;

import java.util.List;

public class RealtimeObjectActionResponse {
   /**
    * The timings are boxed Long values, so each stays null until its setter is called and callers
    * must check before unboxing. The virtual disk list is stored and returned as given.
    */
   private Long                    timeUpdateConfig;
   private Long                    timeCallSourceService;
   private Long                    timeCallJournalService;
   private List <VirtualDisk>      virtualDisks;

   public Long getTimeUpdateConfig() {
      return timeUpdateConfig;
   }

   public void setTimeUpdateConfig(final Long timeUpdateConfig) {
      this.timeUpdateConfig = timeUpdateConfig;
   }

   public Long getTimeCallSourceService() {
      return timeCallSourceService;
   }

   public void setTimeCallSourceService(final Long timeCallSourceService) {
      this.timeCallSourceService = timeCallSourceService;
   }

   public List <VirtualDisk> getVirtualDisks() {
      return virtualDisks;
   }

   public void setVirtualDisks(final List <VirtualDisk> virtualDisks) {
      this.virtualDisks = virtualDisks;
   }

   public Long getTimeCallJournalService() {
      return timeCallJournalService;
   }

   public void setTimeCallJournalService(final Long timeCallJournalService) {
      this.timeCallJournalService = timeCallJournalService;
   }
}
