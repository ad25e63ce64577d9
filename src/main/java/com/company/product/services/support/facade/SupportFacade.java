/*
 * Exposes bundle generation, sending and a lookup of the newest bundle over remoting. Each method
 * requires PERMISSION_MANAGE_SETTINGS, is allowed for the master tenant, and wraps any Throwable
 * in SupportManagementException. generate creates an async bundle and returns its id, send loads
 * that bundle by id and delivers it with forceSendCallHome set, and getLastSupportBundle maps the
 * newest record to a SupportBundleDto.
 */
package com.company.product.services.support.facade;

import com.company.product.api.services.support.SupportManagement;
import com.company.product.api.services.support.SupportManagementException;
import com.company.product.api.services.support.dto.SupportBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the support bundles: every failure reaches the caller as SupportManagementException.
 */
@Service
@RemotingApiAction(SupportManagement.class)
public class SupportFacade implements SupportManagement {

    /**
     * Performs bundle creation and sending.
     */
    @Autowired
    private SupportService supportService;

    /**
     * Used here only for the newest-bundle lookup.
     */
    @Autowired
    private SupportBundleService supportBundleService;

    /**
     * Loads a bundle by id for send().
     */
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public Long generate(String description) throws SupportManagementException {
        // setAsync is inherited and returns a supertype, hence the cast back; the id is read from
        // the record that create returns.
        try {
            // Generated only (target NONE); send() delivers it.
            return supportService.create((CreateSupportBundleRequest) new CreateSupportBundleRequest().setDescription(description)
                    .setFromUI(true).setAsync(true)).getId();
        } catch (Throwable t) {
            // Catching Throwable means even errors reach the remote caller as
            // SupportManagementException.
            throw new SupportManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void send(Long id) throws SupportManagementException {
        try {
            // An unknown id gives null, which assertNotNull turns into a failure with the
            // common.no.item key, wrapped below.
            SupportBundle sb = gr.get(SupportBundle.class, id);
            ValidationUtils.assertNotNull(sb, "common.no.item");
            // true forces delivery to the call-home server even when the bundle's target is an
            // e-mail address, and the request is marked async.
            supportService.send((SendSupportBundleRequest) new SendSupportBundleRequest(sb, true).setAsync(true));
        } catch (Throwable t) {
            throw new SupportManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public SupportBundleDto getLastSupportBundle() throws SupportManagementException {
        try {
            SupportBundle sb = supportBundleService.getLastSupportBundle();
            // With no bundle yet the result is null, not an empty DTO; String.valueOf turns a null
            // state into the text 'null', and errors become their texts only, staying null when
            // the bundle has no error list.
            return sb == null ? null : new SupportBundleDto().setId(sb.getId()).setName(sb.getName()).setState(String.valueOf(sb.getState()))
                    .setSent(sb.getSent()).setSize(sb.getSize())
                    .setErrors(sb.getErrors() == null ? null : sb.getErrors().stream().map(SupportBundleError::getText).toList());
        } catch (Throwable t) {
            throw new SupportManagementException(t);
        }
    }
}
