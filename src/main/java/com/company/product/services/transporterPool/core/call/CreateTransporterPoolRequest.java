/*
 * Carries the name and description for creating a transporter pool; setters return the instance so
 * calls chain, and the update request extends it with an id.
 */
package com.company.product.services.transporterPool.core.call;

public class CreateTransporterPoolRequest {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public CreateTransporterPoolRequest setName(final String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateTransporterPoolRequest setDescription(final String description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes, so a null prints as 'null'.
        return "CreateTransporterPoolRequest{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
