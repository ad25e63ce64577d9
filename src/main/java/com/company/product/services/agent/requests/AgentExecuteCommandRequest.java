/*
 * Mutable holder for running a script on a host: target host, script path, output sink, stop
 * listener and optional timeout, with Lombok-generated chaining getters, setters and toString.
 */
package com.company.product.services.agent.requests;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AgentExecuteCommandRequest {
    private HostInfo hostInfo;
    private String scriptPath;
    private OutputStream outputStream;
    private StopListener stopListener;
    private Integer timeout;
}
