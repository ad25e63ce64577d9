/*
 * Carries the outcome of one site recovery action run: a RESULT value, plus optional failure
 * detail (a reason object, an event or named verdicts) and an optional jump target. The static
 * factories preset the fields for each outcome, and the is* methods test the result. Lombok
 * chained setters return the instance, so the factories can chain them.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.utils.Utils;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RunSiteRecoveryActionResponse {
	
	private List<Verdict> verdicts;
	private RESULT result;
	/**
	 * Only the jumpToSpecificAction factory sets this to true, and it also sets
	 * specificActionUuid; the other factories leave the UUID null.
	 */
	private boolean jumpToSpecificAction;
	private String specificActionUuid;
	private Object reason;
	/**
	 * No factory sets this, so it stays false unless a caller calls setCanRetry.
	 */
	private boolean canRetry = false;
	private BasicEvent event;
	
	public static enum RESULT {
		SUCCEEDED, FAILED, STOPPED,
		SITE_RECOVERY_FINISHED, SITE_RECOVERY_FAILED
	}
	
	@Data
	@Accessors(chain = true)
	public static class Verdict {
		private String name;
		private String reason;
		private String stoppedBy;
		
		/**
		 * Declaring this constructor removes the implicit no-arg one, so a Verdict always needs a
		 * name and reason; stoppedBy starts null.
		 */
		public Verdict(String name, String reason) {
			super();
			this.name = name;
			this.reason = reason;
		}
	}
	
	/**
	 * The constant is the receiver of equals, so a null result makes every is* check return false
	 * instead of throwing.
	 */
	public boolean isSucceeded() {
		return RESULT.SUCCEEDED.equals(this.result);
	}
	
	public boolean isStopped() {
		return RESULT.STOPPED.equals(this.result);
	}
	
	public boolean isFailed() {
		return RESULT.FAILED.equals(this.result);
	}
	
	public boolean isSiteRecoveryFinished() {
		return RESULT.SITE_RECOVERY_FINISHED.equals(this.result);
	}
	
	public boolean isSiteRecoveryFailed() {
		return RESULT.SITE_RECOVERY_FAILED.equals(this.result);
	}
	
	public static RunSiteRecoveryActionResponse succeeded() {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.SUCCEEDED)
				.setJumpToSpecificAction(false);
	}
	
	public static RunSiteRecoveryActionResponse jumpToSpecificAction(String specificActionUuid) {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.SUCCEEDED)
				.setJumpToSpecificAction(true)
				.setSpecificActionUuid(specificActionUuid);
	}
	
	/**
	 * Stores the text from Utils.getDescription as the reason, not the Throwable itself.
	 */
	public static RunSiteRecoveryActionResponse failed(Throwable t){
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.FAILED)
				.setReason(Utils.getDescription(t));
	}
	
	public static RunSiteRecoveryActionResponse failed(Object reason) {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.FAILED)
				.setReason(reason);
	}
	
	/**
	 * The reason stays null here; the failure detail is only in the event.
	 */
	public static RunSiteRecoveryActionResponse failed(BasicEvent event) {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.FAILED)
				.setEvent(event);
	}
	
	public static RunSiteRecoveryActionResponse stopped(){
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.STOPPED);
	}
	
	public static RunSiteRecoveryActionResponse finishedSiteRecovery() {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.SITE_RECOVERY_FINISHED);
	}
	
	public static RunSiteRecoveryActionResponse failedSiteRecovery() {
		return new RunSiteRecoveryActionResponse()
				.setResult(RESULT.SITE_RECOVERY_FAILED);
	}
}
