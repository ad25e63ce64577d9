/*
 * Carries the caller's input for creating a tape media pool as a plain mutable object with
 * chainable setters and no validation. Every field is a boxed or reference type, so null marks a
 * value the caller did not supply.
 */
package com.company.product.services.tape.pool.core.call;

public class CreateTapeMediaPoolRequest
{
    private String name;
    private String description;
    /**
     * Holds only the id of a TapeLocation, whereas TapeMediaPool keeps the TapeLocation entity
     * itself in defaultOfflineLocation.
     */
    private Long defaultOfflineLocationId;
    /**
     * May be null here, but TapeMediaPool stores this flag in a not-null column and its getter
     * reads null as false.
     */
    private Boolean autoAddFreeTapes;

    public String getName()
    {
        return name;
    }

    public CreateTapeMediaPoolRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public CreateTapeMediaPoolRequest setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public Long getDefaultOfflineLocationId()
    {
        return defaultOfflineLocationId;
    }

    public CreateTapeMediaPoolRequest setDefaultOfflineLocationId(Long defaultOfflineLocationId)
    {
        this.defaultOfflineLocationId = defaultOfflineLocationId;
        return this;
    }

    public Boolean getAutoAddFreeTapes()
    {
        return autoAddFreeTapes;
    }

    public CreateTapeMediaPoolRequest setAutoAddFreeTapes(Boolean autoAddFreeTapes)
    {
        this.autoAddFreeTapes = autoAddFreeTapes;
        return this;
    }

    @Override
    public String toString()
    {
        return "CreateTapeMediaPoolRequest{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", defaultOfflineLocationId=" + defaultOfflineLocationId +
                ", autoAddFreeTapes=" + autoAddFreeTapes +
                '}';
    }
}
