package com.company.product.services.credential.core.services;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.credential.core.model.Credential;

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
            Credential credential = id != null ? gr.get(Credential.class, id) : null;
            if (credential == null) {
                throw new GenericServiceException("no credential with id " + id);
            }
            return credential;
        } catch (GenericServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }
}
