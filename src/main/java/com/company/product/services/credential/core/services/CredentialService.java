/*
 * Reads, stores, lists and removes Credential entities through the GenericResolver. Failures of
 * get and create surface as GenericServiceException, while getAll and remove let resolver
 * exceptions pass unchanged. get treats a null id like a missing row, so callers see a single
 * not-found error.
 */
package com.company.product.services.credential.core.services;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The stored credentials (passwords, keys) other objects refer to by id.
 */
@Service
public class CredentialService {

    @Autowired
    private GenericResolver gr;

    /**
     * The credential with this id; it is an error when there is none.
     */
    public Credential get(Long id) throws GenericServiceException {
        try {
            // A null id skips the lookup and ends in the not-found error, whose message then reads
            // "no credential with id null".
            Credential credential = id != null ? gr.get(Credential.class, id) : null;
            if (credential == null) {
                throw new GenericServiceException("no credential with id " + id);
            }
            return credential;
        } catch (GenericServiceException e) {
            // Rethrown unchanged so the not-found message is not wrapped a second time by the
            // catch below.
            throw e;
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }

    /**
     * Stores a new credential, named by its user name.
     */
    public Credential create(CreateCredentialRequest request) throws GenericServiceException {
        try {
            // The name is copied from the user name. The added and updated times each come from a
            // separate call to getCurrentDatetime.
            return gr.saveInNew(new Credential().setName(request.getUsername()).setType(request.getType())
                    .setUsername(request.getUsername()).setPassword(request.getPassword()).setPrivateKey(request.getPrivateKey())
                    .setPrivateKeyFileName(request.getPrivateKeyFileName()).setKeyPassword(request.getKeyPassword())
                    .setDescription(request.getDescription()).setTenantUuid(request.getTenantUuid())
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }

    public List<Credential> getAll() {
        return gr.getAllSortedByName(Credential.class);
    }

    public void remove(Credential credential) {
        // Performs no usage check; CredentialFacade.removeCredential checks physical machines
        // before calling this.
        gr.removeInNew(credential);
    }
}
