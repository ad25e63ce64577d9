/*
 * Overrides two base-class hooks: one builds the shell command line for a script, and the other
 * sends that line through TransporterDiscoveryService. The builder always starts the line with an
 * ORACLE_SID assignment in the host's shell syntax. The sender picks the Linux entry point only
 * when the line starts with "export ", so the two methods depend on that shared prefix, and
 * changing one without the other misroutes commands. Every failure reaches callers as
 * OracleRmanExecuteScriptServiceException.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the uploaded RMAN and SQL*Plus scripts on the database host through its transporter, as the
 * OS user of the discovery item, with ORACLE_SID set to the item's SID, signed in to the database with the
 * item's database user and password when it has them, else by OS authentication ("rman target /",
 * "sqlplus -S / as sysdba").
 */
@Service
public class OracleRmanExecuteScriptService extends AbstractOracleRmanExecuteScriptService {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Override
    protected String getExecuteScriptCommand(final OracleRmanConstants.COMMAND_TYPE type,
                                             final OracleRmanDiscoveryItem discoveryItem,
                                             final String commandScript,
                                             final String params) {
        // Only the LINUX type gets export syntax. Any other type, including a null type, gets the
        // cmd-style set syntax.
        boolean linux = OracleRmanDiscoveryItem.TYPE.LINUX == discoveryItem.getType();
        String sid = discoveryItem.getDatabaseSid();
        // A null or empty database user switches to OS authentication with "/". Otherwise the user
        // and password are each formatted by formatConnectionValue and joined as user/password.
        String login = StringUtils.isEmpty(discoveryItem.getDbUsername()) ? "/" : OracleRmanUtils.formatConnectionValue(discoveryItem.getDbUsername())
                + "/" + OracleRmanUtils.formatConnectionValue(discoveryItem.getDbPassword());
        // SQLPLUS gets sqlplus in silent mode as sysdba, and every other type gets rman target.
        // For example, OS authentication with RMAN gives "rman target /".
        String tool = type == OracleRmanConstants.COMMAND_TYPE.SQLPLUS ? "sqlplus -S " + login + " as sysdba" : "rman target " + login;
        StringBuilder command = new StringBuilder();
        if (linux) {
            // Example for SID ORCL: "export ORACLE_SID=ORCL; rman target / cmdfile=/tmp/a.rcv".
            command.append("export ORACLE_SID=").append(sid).append("; ");
        } else {
            // The quoted set "ORACLE_SID=..." form keeps any trailing space before && out of the
            // variable's value. Example: set "ORACLE_SID=ORCL" && sqlplus -S / as sysdba
            // @script.sql.
            command.append("set \"ORACLE_SID=").append(sid).append("\" && ");
        }
        command.append(tool);
        // With no script, the tool is started with no script argument at all.
        if (commandScript != null) {
            command.append(type == OracleRmanConstants.COMMAND_TYPE.SQLPLUS ? " @" : " cmdfile=").append(commandScript);
        }
        // The parameters are appended exactly as given, with no separator, so the caller must
        // supply any leading space.
        if (params != null) {
            command.append(params);
        }
        return command.toString();
    }

    @Override
    protected ExecuteCommandResponse executeCommand(final TransporterHost transporterHost,
                                                    final Credential credential,
                                                    final String command,
                                                    final OutputStream outputStream,
                                                    final Integer maxTimeout,
                                                    final StopListener stopListener) throws OracleRmanExecuteScriptServiceException {
        try {
            if (transporterHost == null) {
                throw new OracleRmanExecuteScriptServiceException("No transporter is installed on the database host");
            }
            // This prefix test is the only sign of a Linux host here. It matches the export prefix
            // written by getExecuteScriptCommand.
            if (command.startsWith("export ")) {
                return transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                        new String[]{"-c", command}, outputStream, maxTimeout, stopListener);
            }
            return transporterDiscoveryService.executeCommand(transporterHost, credential, command, outputStream, maxTimeout, stopListener);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanExecuteScriptServiceException(t);
        }
    }
}
