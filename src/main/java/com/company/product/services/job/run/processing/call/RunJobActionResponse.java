/*
 * Describes the outcome of running a job action as an ACTION_RESULT plus an optional reason and a
 * retry flag. Instances come only from the static factories, because the constructor is private.
 * Each factory sets the result and, where one is given, the reason. The chaining setters return
 * this, so further fields can be added in the same expression.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

public class RunJobActionResponse {

   //----------------------------------------------------------------------------
   // Public
   //----------------------------------------------------------------------------
   public static RunJobActionResponse succeeded() {
      return new RunJobActionResponse().setResult(ACTION_RESULT.OK);
   }

   public static RunJobActionResponse skipped() {
      return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED);
   }

   public static RunJobActionResponse skipped(String reason) {
      return new RunJobActionResponse().setResult(ACTION_RESULT.SKIPPED).setReason(reason);
   }

   public static RunJobActionResponse failed() {
      return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED);
   }

   /**
    * Java picks this overload over failed(Object) for any Throwable, so the reason is stored as
    * the text from Utils.getDescription rather than as the exception itself.
    */
   public static RunJobActionResponse failed(Throwable throwable) {
      return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(throwable);
   }

   public static RunJobActionResponse failedCritically(Throwable throwable) {
      return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED_CRITICALLY).setReason(throwable);
   }

   /**
    * Any argument that is not a Throwable, including a String, lands here and is stored as is
    * through setReason(Object).
    */
   public static RunJobActionResponse failed(Object reason) {
      return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED).setReason(reason);
   }

   public static RunJobActionResponse failedCritically(String reason) {
      return new RunJobActionResponse().setResult(ACTION_RESULT.FAILED_CRITICALLY).setReason(reason);
   }

   public static RunJobActionResponse stopped() {
      return new RunJobActionResponse().setResult(ACTION_RESULT.STOPPED);
   }

   private RunJobActionResponse() {}

   //----------------------------------------------------------------------------
   // Accessors
   //----------------------------------------------------------------------------
   public ACTION_RESULT getResult() { return result; }
   /**
    * Setters return this so calls can be chained, e.g.
    * RunJobActionResponse.failed(t).setCanRetry(true).
    */
   public RunJobActionResponse setResult(ACTION_RESULT result) {
      this.result = result;
      return this;
   }

   public boolean getCanRetry() { return canRetry; }
   public RunJobActionResponse setCanRetry(boolean canRetry) {
      this.canRetry = canRetry;
      return this;
   }

   public Object getReason() { return reason; }
   public RunJobActionResponse setReason(Object reason) {
      this.reason = reason;
      return this;
   }

   /**
    * Only the description of t is kept; the Throwable itself is not retained in this class.
    */
   public RunJobActionResponse setReason(Throwable t) {
      this.reason = Utils.getDescription(t);
      return this;
   }

   //----------------------------------------------------------------------------
   // Fields
   //----------------------------------------------------------------------------
   private ACTION_RESULT result;
   /**
    * Retry stays off unless a caller sets it; no factory changes it.
    */
   private boolean       canRetry = false;
   private Object        reason;
}
