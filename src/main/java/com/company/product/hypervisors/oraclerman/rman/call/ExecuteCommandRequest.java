/*
 * Holds the inputs for one command run against an Oracle RMAN database; Lombok setters return this
 * for chaining, and toString leaves out the stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString(exclude = "stopListener")
@Accessors(chain = true)
public class ExecuteCommandRequest {
    private OracleRmanConstants.COMMAND_TYPE type;
    private OracleRmanConstants.COMMAND command;
    private OracleRmanDatabase database;
    private List<String> params;
    private StopListener stopListener;

    /**
     * Only the database is set here; type, command, params and stopListener stay null until their
     * setters are called.
     */
    public ExecuteCommandRequest(OracleRmanDatabase database) {
        this.database = database;
    }
}
