/*
 * Holds descriptive details and the state reported for one Oracle RMAN database; every setter
 * returns this, so values can be set in one chain, and none of them is checked.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

public class OracleRmanDatabaseInfo {
    private String name;
    private String version;
    /**
     * Boxed, so a size that was never set stays null rather than 0.
     */
    private Long size;
    private String logMode;
    private String timezone;
    /**
     * Uses the state enum of OracleRmanDatabase, which isDatabaseOpened compares against.
     */
    private OracleRmanDatabase.STATE state;

    public String getName() {
        return name;
    }

    public OracleRmanDatabaseInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public OracleRmanDatabaseInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public OracleRmanDatabaseInfo setSize(Long size) {
        this.size = size;
        return this;
    }

    public String getLogMode() {
        return logMode;
    }

    public OracleRmanDatabaseInfo setLogMode(String logMode) {
        this.logMode = logMode;
        return this;
    }

    public String getTimezone() {
        return timezone;
    }

    public OracleRmanDatabaseInfo setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public OracleRmanDatabase.STATE getState() {
        return state;
    }

    public OracleRmanDatabaseInfo setState(OracleRmanDatabase.STATE state) {
        this.state = state;
        return this;
    }

    /**
     * Calls equals on the OPENED constant, so a null state gives false instead of throwing.
     */
    public boolean isDatabaseOpened() {
        return OracleRmanDatabase.STATE.OPENED.equals(getState());
    }

    @Override
    public String toString() {
        // Prints the state by its enum name and writes null when no state is set; the other fields
        // print as they are, null included.
        return "OracleRmanDatabaseInfoResponse{" +
                "name='" + name + '\'' +
                ", state='" + (state == null ? null : state.name()) + '\'' +
                ", version='" + version + '\'' +
                ", size=" + size +
                ", logMode='" + logMode + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
