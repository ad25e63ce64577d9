package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a facade method callable through the RPC router. Methods without it are not published and
 * cannot be called remotely.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemotingApiMethod {

    /** In multitenancy mode, whether a request made in the master tenant may call the method. */
    boolean isMasterTenantAllowed() default false;

    /** In multitenancy mode, whether a request made in a (non-master) tenant may call the method. */
    boolean isTenantAllowed() default true;

    /**
     * The method streams a large result: the response is sent unbuffered (flushed as it is
     * written, with proxy buffering switched off).
     */
    boolean disableBuffering() default false;

    /**
     * The method writes the HTTP response itself (for example a download through
     * CallContext.getCallMetadata().getResponse()); the router then writes nothing.
     */
    boolean skipResponseWrite() default false;

    /** A File the method returns is deleted once it has been sent. */
    boolean killFile() default false;
}
