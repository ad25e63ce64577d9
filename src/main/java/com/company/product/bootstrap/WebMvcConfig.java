/*
 * Spring MVC for the console: a multipart resolver that leaves upload parsing to the servlet
 * container, and a Thymeleaf chain in which the view resolver hands view names to the engine,
 * which loads each page through the template resolver. Each bean method takes the previous bean as
 * a parameter, so Spring builds them in that order.
 */
package com.company.product.bootstrap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.spring6.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.spring6.view.ThymeleafViewResolver;
import org.thymeleaf.templatemode.TemplateMode;

/**
 * Spring MVC for the console pages under /c: the controllers of ui/actions, uploads through the servlet container,
 * and the page templates (classpath templates/&lt;viewName&gt;.html, rendered by Thymeleaf).
 */
@Configuration
@EnableWebMvc
public class WebMvcConfig {

    /** The upload handling the web server applies ({@code CustomCatalina.applyMaxUploadSize}). */
    @Bean(name = "multipartResolver")
    public StandardServletMultipartResolver multipartResolver() {
        // Parses nothing itself; it relies on the container's multipart support, which the
        // MultipartConfigElement on the dispatcher registration enables.
        return new StandardServletMultipartResolver();
    }

    @Bean
    public SpringResourceTemplateResolver templateResolver(ApplicationContext applicationContext) {
        SpringResourceTemplateResolver resolver = new SpringResourceTemplateResolver();
        resolver.setApplicationContext(applicationContext);
        // A view name "login" resolves to classpath:/templates/login.html.
        resolver.setPrefix("classpath:/templates/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        // Parsed templates stay cached, so edited template files show only after a restart.
        resolver.setCacheable(true);
        return resolver;
    }

    @Bean
    public SpringTemplateEngine templateEngine(SpringResourceTemplateResolver templateResolver) {
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(templateResolver);
        engine.setEnableSpringELCompiler(true);
        return engine;
    }

    @Bean
    public ThymeleafViewResolver viewResolver(SpringTemplateEngine templateEngine) {
        ThymeleafViewResolver resolver = new ThymeleafViewResolver();
        resolver.setTemplateEngine(templateEngine);
        resolver.setCharacterEncoding("UTF-8");
        resolver.setContentType("text/html;charset=UTF-8");
        // Order 1 consults this resolver before any resolver with a higher order value.
        resolver.setOrder(1);
        return resolver;
    }
}
