/*
 * Holds the outcome of a save as SUCCEED or FAILED, with an optional record count, failure reason
 * and causing throwable. The no-argument constructor is private, so instances come from the static
 * factories. Lombok adds getters, chained setters, equals and hashCode; the hand-written
 * getFailedReason and toString take the place of the generated ones.
 */
package com.company.product.services.msptenantdata.core.integration.call;

import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class TenantDataCollectedSaveResponse {
	
	private RESULT result;
	private String failedReason;
	private Throwable throwable;
	/**
	 * Stays 0 unless succeed(int) or the chained setter sets it.
	 */
	private int totalRecords;
	
	public static TenantDataCollectedSaveResponse succeed() {
		TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
		response.result = RESULT.SUCCEED;		
		
		return response;
	}
	
	public static TenantDataCollectedSaveResponse succeed(int totalRecords) {
		TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
		response.result = RESULT.SUCCEED;
		response.totalRecords = totalRecords;
		
		return response;
	}
	
	public static TenantDataCollectedSaveResponse failed(String failedReason) {
		TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
		response.result = RESULT.FAILED;
		response.failedReason = failedReason;
		
		return response;
	}
	
	/**
	 * Keeps the throwable and also stores its message as failedReason when the response is built.
	 */
	public static TenantDataCollectedSaveResponse failed(Throwable t) {
		TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
		response.result = RESULT.FAILED;
		response.failedReason = Utils.getMessage(t);
		response.throwable = t;
		
		return response;
	}
	
	/**
	 * Marks the result FAILED with no reason or throwable, so getFailedReason returns an empty
	 * string.
	 */
	public static TenantDataCollectedSaveResponse notImplementedYet() {
		TenantDataCollectedSaveResponse response = new TenantDataCollectedSaveResponse();
		response.result = RESULT.FAILED;			
		
		return response;
	}

	/**
	 * Returns the explicit reason first, then the throwable's message, and otherwise an empty
	 * string instead of null.
	 */
	public String getFailedReason() {
		if (!StringUtils.isEmpty(this.failedReason)) {
			return this.failedReason;
		} else if (! Objects.isNull(this.throwable)){
			return Utils.getMessage(this.throwable);
		}
		
		return "";
	}
	
	public boolean isFailed() {
		return this.result == RESULT.FAILED;
	}
	
	@Override
	public String toString() {
		// The reason is shown only for FAILED results, as in {result=FAILED, failedReason='...'};
		// totalRecords and the throwable are never printed.
		return "{" +
				"result=" + this.result +						
				(result == RESULT.FAILED ?				
				", failedReason='" + this.getFailedReason() + "'" : "") +					
				'}';
	}

	public enum RESULT {
		SUCCEED, FAILED;
	}
}
