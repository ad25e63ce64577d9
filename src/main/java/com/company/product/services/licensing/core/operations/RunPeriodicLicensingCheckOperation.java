package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants.TIMING_MODE;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Periodic licensing check: accounts the time elapsed since the previous run and,
 * once a day, checks the license compliance of all jobs for all enabled tenants.
 */
@Component
public class RunPeriodicLicensingCheckOperation {
	 
	@Autowired private LicensingService licensingService;
    @Autowired @Qualifier("AlerterLicensing") protected Alerter alerter;
	
    /**
     * The daily check reference starts at construction, so the first daily check fires more than
     * 24 hours after startup, not on the first run.
     */
    private long dailyCheckReferenceWallMillis = DatetimeUtils.getCurrentDatetime().getMillis();

    // Monotonic base for the time elapsed between consecutive runs.
    private long lastNanoTime = System.nanoTime();
    // Wall clock time of the previous run.
    private long lastFireWallMillis = DatetimeUtils.getCurrentDatetime().getMillis();
    
    // The first run after startup always reconciles with the absolute times, whatever the timing mode.
    private boolean firstFire = true;

	/**
	 * Each call accounts the time since the previous call, or since construction on the first
	 * call.
	 */
	public void run() {
		    
    	final long now = DatetimeUtils.getCurrentDatetime().getMillis();
    	
		long nanoTime = System.nanoTime();
		// Integer division drops the sub-millisecond remainder, and lastNanoTime still moves to
		// the full nanoTime, so that remainder is lost each run. Example: 1,999,999 ns accrues 1
		// ms.
		long nanoTimeElapsedInMillis = (nanoTime - lastNanoTime) / 1_000_000; // IMPORTANT: Nanos to Millis !!!
		lastNanoTime = nanoTime;
		
		// Wall clock delta between runs, accrued only in FAST mode.
		long wallClockDeltaMillis = now - lastFireWallMillis;
		lastFireWallMillis = now;
		
		TIMING_MODE timingMode = licensingService.getTimingMode();
		
		// The accrued amount comes from the monotonic nano delta, except in FAST mode.
		long complexLastIterationRunInMillis = accrualMillis(timingMode, nanoTimeElapsedInMillis, wallClockDeltaMillis);
		
		// Computed before firstFire is cleared, so only the very first run sees true.
		boolean useAbsoluteTimes = reconcileAbsolute(timingMode, firstFire);
		firstFire = false;
		
		// This is outside the try below, so an exception here propagates and skips the daily check
		// for this run.
		licensingService.accountElapsedTime(complexLastIterationRunInMillis, now, useAbsoluteTimes);
				

		// in case of exception - report, swallow and repeat on the next run
		try {
			
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. If the wall clock is set
			// back, the difference stays small until it catches up again.
			if (now - dailyCheckReferenceWallMillis > (24 * 60 * 60 * 1000)) {
			
				alerter.l7info("services.licensing.daily.check", new Object[0]);
				// The reference moves before the check runs, so a check that throws is next
				// attempted only after another 24 hours.
				dailyCheckReferenceWallMillis = now;
				licensingService.checkAllJobsLicenseComplianceForAllEnabledTenants();
				
			}
			
				
		} catch (Throwable e) { alerter.error(e); }
		
	}
	
	/**
	 * FAST mode accrues the bounded wall clock delta between runs, all other modes the monotonic nano delta.
	 */
	static long accrualMillis(TIMING_MODE timingMode, long nanoTimeElapsedInMillis, long wallClockDeltaMillis) {
		return timingMode == TIMING_MODE.FAST 
								? boundFireElapsedMillis(wallClockDeltaMillis)
								: nanoTimeElapsedInMillis;
	}
	
	/**
	 * All modes except FAST always reconcile with the absolute times; FAST mode does so only on the first run.
	 */
	static boolean reconcileAbsolute(TIMING_MODE timingMode, boolean firstFire) {
		return (timingMode != TIMING_MODE.FAST) || firstFire;
	}
	
	/**
	 * Clamps the elapsed wall clock time to the range [0, 90 s].
	 */
	static long boundFireElapsedMillis(long rawElapsedMillis) {
		// 30_000 + 60_000 = 90,000 ms. Examples: a negative delta from a clock set back gives 0,
		// and a 5 minute gap gives 90,000.
		return Math.min(Math.max(0, rawElapsedMillis), 30_000 + 60_000);
	}	
	
}
