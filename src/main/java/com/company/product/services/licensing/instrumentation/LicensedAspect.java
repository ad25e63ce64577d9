package com.company.product.services.licensing.instrumentation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Enforces Licensed: the call proceeds only when the licence of the current tenant gives at least
 * one of the listed properties its listed value; otherwise it is refused with
 * AccessDeniedException. Without a licence nothing is allowed.
 */
@Component
@Aspect
public class LicensedAspect {

    @Autowired
    private LicensingService licensingService;

    @Around("@annotation(annotation)")
    public Object enforce(final ProceedingJoinPoint pjp, Licensed annotation) throws Throwable {
        LicensingConstants.PROPERTY[] properties = annotation.property();
        boolean[] values = annotation.value();
        for (int i = 0; i < properties.length; i++) {
            boolean expected = i < values.length ? values[i] : true;
            boolean allowed = licensingService.canDo(properties[i], false);
            if (allowed == expected) {
                return pjp.proceed();
            }
        }
        throw new AccessDeniedException(Lang.get("services.licensing.not.licensed", pjp.getSignature().getName()));
    }
}
