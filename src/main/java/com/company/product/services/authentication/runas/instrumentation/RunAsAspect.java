/*
 * Around advice for methods annotated RunAsMasterSystem or RunAsMasterTenant. It wraps the advised
 * call in a RunAsClosure, starts it through runAsMasterSystem or runAsMaster, and returns what the
 * method returned. The order value puts it just after the highest-precedence advice, so it wraps
 * lower-precedence advice on the same method.
 */
package com.company.product.services.authentication.runas.instrumentation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 1)
public class RunAsAspect {
  
  @Around("@annotation(com.company.product.services.authentication.runas.instrumentation.RunAsMasterSystem) && @annotation(annotation)")
  public Object enforce(final ProceedingJoinPoint pjp, RunAsMasterSystem annotation) throws Throwable {
    return new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        try {
          return (T) pjp.proceed();
        } catch(Exception e) {
          throw e;          
        } catch (Throwable t) {
          throw new Exception(t);
        }
      }
    }.runAsMasterSystem();
  }

  @Around("@annotation(com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant) && @annotation(annotation)")
  public Object enforce(final ProceedingJoinPoint pjp, RunAsMasterTenant annotation) throws Throwable {
    return new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        try {
          return (T) pjp.proceed();
        } catch(Exception e) {
          // Same translation as the master-system advice: Exceptions rethrown as is, anything else
          // wrapped.
          throw e;          
        } catch (Throwable t) {
          throw new Exception(t);
        }
      }
    }.runAsMaster();
  }

}
