package com.company.product.bootstrap;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.multitenancy.core.web.MultitenancyServlet;
import com.company.product.ui.SessionEventListenerHandler;
import com.company.product.utils.tomcat.CustomCatalina;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Sets up the web application while Tomcat starts it: the console and router on {@code /c/*} (Spring MVC), the
 * tenant paths on {@code /t/*}, the Spring Security filter on every path (requests and forwards), the session
 * listeners; then the Spring context is refreshed, with the servlet context still open to programmatic configuration
 * (beans such as the session binding listener register listeners while they are created).
 */
public class WebContextInitializer implements ServletContainerInitializer {

    private static volatile AnnotationConfigWebApplicationContext rootContext;

    /**
     * The program's Spring context, once the web application is up; null before.
     */
    public static WebApplicationContext getRootContext() {
        return rootContext;
    }

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext servletContext) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.setServletContext(servletContext);
        context.setClassLoader(WebContextInitializer.class.getClassLoader());
        context.register(ApplicationConfig.class);

        servletContext.addListener(new ServletContextListener() {
            @Override
            public void contextDestroyed(ServletContextEvent sce) {
                sce.getServletContext().removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
                rootContext = null;
                context.close();
            }
        });
        servletContext.addListener(new RequestContextListener());
        servletContext.addListener(new HttpSessionEventPublisher());
        servletContext.addListener(new SessionEventListenerHandler.SessionEventListener());

        DispatcherServlet dispatcherServlet = new DispatcherServlet(context);
        dispatcherServlet.setThrowExceptionIfNoHandlerFound(false);
        ServletRegistration.Dynamic dispatcher = servletContext.addServlet(CustomCatalina.DISPATCHER_SERVLET_NAME, dispatcherServlet);
        dispatcher.setLoadOnStartup(1);
        dispatcher.addMapping("/c/*");
        File uploadTemp = new File("userdata/temp");
        uploadTemp.mkdirs();
        dispatcher.setMultipartConfig(new MultipartConfigElement(uploadTemp.getAbsolutePath(), -1L, -1L, 1024 * 1024));

        ServletRegistration.Dynamic tenants = servletContext.addServlet("multitenancy", new MultitenancyServlet());
        tenants.setLoadOnStartup(2);
        tenants.addMapping("/t/*");

        ServletRegistration.Dynamic root = servletContext.addServlet("root", new RootRedirectServlet());
        root.addMapping("");

        FilterRegistration.Dynamic security = servletContext.addFilter("springSecurityFilterChain",
                new DelegatingFilterProxy("springSecurityFilterChain", context));
        security.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD), false, "/*");

        // Refreshed last: the servlets are registered, so beans may apply settings to them (upload size).
        context.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        rootContext = context;
    }

    /**
     * The bare address of the server opens the console: the entry page of the user's tenant.
     */
    static class RootRedirectServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String tid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
            response.sendRedirect(request.getContextPath() + HttpEndpointInfo.create(tid != null ? tid : "0").getEntryPoint());
        }
    }
}
