/*
 * Describes the outcome of running an action on a single job object. It holds an ACTION_RESULT, an
 * optional reason and originating Throwable, a retry flag, the time spent, whether the outcome
 * concerns the target repository, and a notification event id. Instances come only from the static
 * factories, which set the result first; the remaining fields are then filled by chaining setters.
 * The isX helpers compare the result against single constants.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

import lombok.Getter;

public class RunJobObjectActionResponse {

   //----------------------------------------------------------------------------
   // Public
   //----------------------------------------------------------------------------
   public static RunJobObjectActionResponse succeeded() {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.OK);
   }

   public static RunJobObjectActionResponse skipped() {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED);
   }

   public static RunJobObjectActionResponse skipped(String reason) {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
   }

   /**
    * Passing a literal null to skipped or to failed does not compile, because both the String and
    * Throwable overloads fit; a typed variable picks one of them.
    */
   public static RunJobObjectActionResponse skipped(Throwable throwable) {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(throwable);
   }

   public static RunJobObjectActionResponse skipRun() {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.SKIP_RUN);
   }

   public static RunJobObjectActionResponse failed() {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED);
   }

   public static RunJobObjectActionResponse failed(Throwable throwable) {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
   }

   public static RunJobObjectActionResponse failed(String reason) {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
   }

   public static RunJobObjectActionResponse stopped() {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.STOPPED);
   }

   public static RunJobObjectActionResponse waiting(String reason) {
      return new RunJobObjectActionResponse().setResult(ACTION_RESULT.WAITING).setReason(reason);
   }

   private RunJobObjectActionResponse() {}

   /**
    * Comparing from the constant side returns false instead of throwing when result is null.
    */
   public boolean isOk() {
      return ACTION_RESULT.OK.equals(result);
   }

   public boolean isStopped() {
      return ACTION_RESULT.STOPPED.equals(result);
   }

   /**
    * Only FAILED counts here; FAILED_CRITICALLY, STOPPED and the other results return false.
    */
   public boolean isFail() {
      return ACTION_RESULT.FAILED.equals(result);
   }

   /**
    * SKIPPED counts, but SKIP_RUN and WAITING do not.
    */
   public boolean isOkOrSkipped() {
      return isOk() || ACTION_RESULT.SKIPPED.equals(result);
   }

   //----------------------------------------------------------------------------
   // Accessors
   //----------------------------------------------------------------------------
   public ACTION_RESULT getResult() { return result; }
   public RunJobObjectActionResponse setResult(ACTION_RESULT result) {
      this.result = result;
      return this;
   }

   public boolean getCanRetry() { return canRetry; }
   public RunJobObjectActionResponse setCanRetry(boolean canRetry) {
      this.canRetry = canRetry;
      return this;
   }

   @Getter
   private Object reason;
   /**
    * This changes only the reason; a throwable set earlier by the Throwable overload stays in
    * place.
    */
   public RunJobObjectActionResponse setReason(Object reason) {
      this.reason = reason;
      return this;
   }

   @Getter
   private Throwable  throwable;
   /**
    * Stores the text from Utils.getDescription as the reason and also keeps t itself, so
    * getThrowable returns the exception while getReason returns its description.
    */
   public RunJobObjectActionResponse setReason(Throwable t) {
      this.reason = Utils.getDescription(t);
      this.throwable = t;
      return this;
   }

   public int getSecondsSpent() {
      return secondsSpent;
   }

   /**
    * Unlike the other setters, this one returns void, so it cannot be chained.
    */
   public void setSecondsSpent(final int secondsSpent) {
      this.secondsSpent = secondsSpent;
   }

   public boolean isRelatedToTargetRepository() {
      return isRelatedToTargetRepository;
   }

   public RunJobObjectActionResponse setRelatedToTargetRepository(boolean relatedToTargetRepository) {
      this.isRelatedToTargetRepository = relatedToTargetRepository;
      return this;
   }

   public ID getPluginEventId() {
      return pluginEventId;
   }

   public RunJobObjectActionResponse setPluginEventId(final ID pluginEventId) {
      this.pluginEventId = pluginEventId;
      return this;
   }

   //----------------------------------------------------------------------------
   // Fields
   //----------------------------------------------------------------------------
   private ACTION_RESULT         result;
   private boolean               canRetry = false;
   /**
    * secondsSpent defaults to 0 and isRelatedToTargetRepository to false until they are set;
    * pluginEventId stays null unless setPluginEventId is called.
    */
   private int                   secondsSpent;
   private boolean               isRelatedToTargetRepository;
   private NotificationService.ID pluginEventId;
}
