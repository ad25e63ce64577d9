/*
 * Turns transporter entities into console DTOs by handing each one to an integration bean that is
 * created on first use and then reused. The collection form maps element by element through the
 * single form, so nulls stay null in place and the list keeps the input order.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.facade.integration.TransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Converts transporters to console DTOs through the transporter DTO integration (the shared fields, the deployment
 * sections, locks, dependants and load).
 */
@Service
public class TransporterDtoHelperService {

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Volatile so that the double-checked lazy creation in getIntegration shows other threads a
     * fully built bean.
     */
    private volatile TransporterDtoHelperServiceIntegration integration;

    private TransporterDtoHelperServiceIntegration getIntegration() {
        if (integration == null) {
            synchronized (this) {
                if (integration == null) {
                    // Created through the bean factory so its own dependencies are autowired, and
                    // built at most once under the lock.
                    integration = beanFactory.createBean(AbstractTransporterDtoHelperServiceIntegration.class);
                }
            }
        }
        return integration;
    }

    public TransporterHostDto toDto(TransporterHost th) throws Exception {
        return th == null ? null : getIntegration().toDto(th);
    }

    /**
     * Same order as the input; an empty or null input gives an empty list.
     */
    public List<TransporterHostDto> toDto(Collection<TransporterHost> transporters) throws Exception {
        if (transporters == null || transporters.isEmpty()) {
            return Collections.emptyList();
        }
        List<TransporterHostDto> result = new ArrayList<>(transporters.size());
        for (TransporterHost th : transporters) {
            // A null element gives a null entry instead of being skipped, so the output has one
            // entry per input element.
            result.add(toDto(th));
        }
        return result;
    }
}
