/*
 * Gives work with no result every run-as form of RunAsClosure. Each method wraps this object in a
 * fresh RunAsClosure whose execute calls back into this one, then calls the method of the same
 * name on it. Tenant switching, impersonation, restoring the caller's context and the NoException
 * logging therefore all happen in RunAsClosure.
 */
package com.company.product.services.authentication.runas.closures;

/**
 * A {@link RunAsClosure} without a result.
 */
public abstract class RunAsClosureNoReturn {

  public abstract void execute() throws Exception;

  private RunAsClosure wrap() {
    final RunAsClosureNoReturn self = this;
    return new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        self.execute();
        // Every method here discards this null; it only satisfies the generic signature of
        // RunAsClosure.execute.
        return null;
      }
    };
  }

  public void runAs(String tid) throws Exception {
    wrap().runAs(tid);
  }

  public void runAsNoException(String tid) {
    wrap().runAsNoException(tid);
  }

  public void runAsMaster() throws Exception {
    wrap().runAsMaster();
  }

  public void runAsMasterNoException() {
    wrap().runAsMasterNoException();
  }

  public void runAsSystem(String tid) throws Exception {
    wrap().runAsSystem(tid);
  }

  public void runAsSystemNoException(String tid) {
    wrap().runAsSystemNoException(tid);
  }

  public void runAsSystem() throws Exception {
    wrap().runAsSystem();
  }

  public void runAsSystemNoException() {
    wrap().runAsSystemNoException();
  }

  public void runAsMasterSystem() throws Exception {
    wrap().runAsMasterSystem();
  }

  public void runAsMasterSystemNoException() {
    wrap().runAsMasterSystemNoException();
  }
}
