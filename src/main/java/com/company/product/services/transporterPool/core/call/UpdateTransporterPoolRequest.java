/*
 * Create request plus the id of the pool to change; createOrUpdate builds this type whenever the
 * pool id is valid.
 */
package com.company.product.services.transporterPool.core.call;

public class UpdateTransporterPoolRequest extends CreateTransporterPoolRequest {

    private Long id;

    public Long getId() {
        return id;
    }

    public UpdateTransporterPoolRequest setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the id.
        return "UpdateTransporterPoolRequest{" +
                "id=" + id +
                '}';
    }
}
