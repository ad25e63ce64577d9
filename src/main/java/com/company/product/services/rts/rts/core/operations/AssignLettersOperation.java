package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gives drive letters to the volumes of disks mounted on a Windows machine, so the user can open
 * them: a PowerShell command run through the agent assigns a letter to every mounted partition of
 * the given volumes that has none. Machines reached through a transporter (useTransporter) are
 * reached the same way, through the proxy in the session's host info. Other systems need no letters.
 */
@Component
public class AssignLettersOperation {

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    public ExecuteScriptResponse run(AssignLettersRequest request) throws RtsItemRecoveryServiceException {
        AgentSessionContext context = request.getContexts();
        List<String> volumes = request.getVolumes();
        if (context == null || !context.isWindows() || volumes == null || volumes.isEmpty()) {
            return new ExecuteScriptResponse("", null, ExecuteCommandResponse.success(0));
        }
        StringBuilder script = new StringBuilder("$ErrorActionPreference = 'Stop'; $assigned = @(); ");
        for (String volume : volumes) {
            String path = volume.endsWith("\\") ? volume : volume + "\\";
            script.append("Get-Partition | Where-Object { $_.AccessPaths -contains '")
                    .append(path.replace("'", "''"))
                    .append("' -and -not $_.DriveLetter } | ForEach-Object { $_ | Add-PartitionAccessPath -AssignDriveLetter; ")
                    .append("$assigned += (Get-Partition -DiskNumber $_.DiskNumber -PartitionNumber $_.PartitionNumber).DriveLetter }; ");
        }
        script.append("Write-Output ($assigned -join ',')");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ExecuteCommandResponse response = windowsAgentService.runPowershellCommand(context.getHostInfo(), script.toString(), output, null);
            String log = output.toString(StandardCharsets.UTF_8);
            alerter.l7info("services.rts.diskmount.response", log);
            return new ExecuteScriptResponse(log, null, response);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
