/*
 * Creates tape media pools from a request and lists every pool sorted by name, both through the
 * shared generic resolver. Creation builds the pool in one chained expression: it copies name and
 * description, looks up the default offline location by its id, stamps the added and updated times
 * and saves the result with saveInNew. Any failure along the way is rethrown as a
 * TapeServiceException that names the pool.
 */
package com.company.product.services.tape.pool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.call.CreateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tape media pools: named sets of cartridges that devices give their new cartridges to and tape jobs write to.
 */
@Service
public class TapeMediaPoolService {

    @Autowired
    private GenericResolver gr;

    public TapeMediaPool create(CreateTapeMediaPoolRequest request) throws TapeServiceException {
        try {
            // A null auto-add flag in the request counts as false. Added and updated come from two
            // separate clock reads, so they can differ by the few moments between them.
            return gr.saveInNew(new TapeMediaPool().setName(request.getName()).setDescription(request.getDescription())
                    .setAutoAddFreeTapes(Boolean.TRUE.equals(request.getAutoAddFreeTapes()))
                    .setDefaultOfflineLocation(gr.get(TapeLocation.class, request.getDefaultOfflineLocationId()))
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new TapeServiceException("cannot create the media pool " + request.getName(), t);
        }
    }

    public List<TapeMediaPool> getAll() {
        return gr.getAllSortedByName(TapeMediaPool.class);
    }
}
