package com.company.product.api.services.util.expert.automation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A workflow action that runs a script: the interpreter (NONE, BASH, SH, CMD or POWERSHELL; NONE runs the file
 * itself), the script's path and its arguments, where $jobname, $jobstate, ... stand for the job's values.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RunShellScriptActionDto extends AutomationWorkflowActionDto {
	private String scriptInterpreter;
	private String path;
	private String arguments;
}
