/*
 * Describes an antivirus program by its name, executable path, command-line parameters, service
 * names and the exit codes it can return.
 */
package com.company.product.services.scanserver.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class AntivirusInfo {
    private String name;
    private String commandLineParameters;
    private String executableFilePath;
    private String serviceName;
    private String serviceOtherName;
    private List<AntivirusExitCodeInfo> exitCodes;
}
