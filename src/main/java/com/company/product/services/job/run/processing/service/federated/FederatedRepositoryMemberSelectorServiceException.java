package com.company.product.services.job.run.processing.service.federated;

/**
 * No member of a federated repository could be selected as the target of a backup.
 */
public class FederatedRepositoryMemberSelectorServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public FederatedRepositoryMemberSelectorServiceException(String message) {
        super(message);
    }

    public FederatedRepositoryMemberSelectorServiceException(Throwable cause) {
        super(cause);
    }
}
