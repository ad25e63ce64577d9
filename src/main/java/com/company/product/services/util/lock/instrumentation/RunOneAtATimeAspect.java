/*
 * Wraps each RunOneAtATime method. It builds a lock name from the tenant and the method signature,
 * and requests an exclusive lock with zero for both numeric arguments. A refusal throws; otherwise
 * the method runs and the lock is released afterwards.
 */
package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Enforces RunOneAtATime: takes an exclusive lock named after the method (without retries) for the
 * length of the call and releases it afterwards.
 */
@Component
@Aspect
public class RunOneAtATimeAspect {

	@Autowired
	private LockService lockService;

	@Around("@annotation(annotation)")
	public Object enforce(final ProceedingJoinPoint pjp, RunOneAtATime annotation) throws Throwable {
		// Tenant plus full signature gives each tenant and each overload its own lock, so they
		// never block one another.
		String lockName = "run-one-at-a-time:" + MultitenancyInfoService.getTenantIdentifierEvenIfEmpty() + ":" + pjp.getSignature().toLongString();
		// The owner is the plain method name, which is what a blocked caller's message shows.
		LockResult lock = lockService.lock(LockRequest.exclusive(lockName, LockOwner.create(pjp.getSignature().getName()), 0, 0, annotation.reason()));
		if (lock.notGranted()) {
			// Thrown before proceed, so the target never runs and there is nothing to unlock.
			throw new LockServiceException(LockUtils.getBlockingActivity(lock));
		}
		try {
			return pjp.proceed();
		} finally {
			// The finally block releases the lock even when the method throws.
			lockService.unlock(lock);
		}
	}
}
