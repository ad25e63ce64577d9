package com.company.product.bootstrap;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The program's Spring context: every component of com.company.product, with aspects (run-as) and transactions on
 * class proxies, since services are injected by class.
 */
@Configuration
@ComponentScan(basePackages = "com.company.product")
@EnableAspectJAutoProxy(proxyTargetClass = true)
@EnableTransactionManagement(proxyTargetClass = true)
public class ApplicationConfig {
}
