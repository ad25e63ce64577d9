package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.runas.RunAsService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the run-as service to {@link RunAsClosure}, which is created with {@code new} everywhere.
 */
@Component
public class RunAsClosureConfigurer {

  @Autowired
  private RunAsService runAsService;

  @PostConstruct
  private void init() {
    RunAsClosure.setRunAsService(runAsService);
  }
}
