/*
 * Converts the shell-script action between its entity and its DTO for the automation facade. toDto
 * copies the interpreter as its enum constant name, along with the path, arguments, id and index.
 * toModel reverses this: it requires a path and fills defaults for a missing index or interpreter.
 * The two class getters let a caller pick this converter by entity type or by DTO type.
 */
package com.company.product.services.util.expert.automation.core.action.shell.facade;

import com.company.product.api.services.util.expert.automation.dto.RunShellScriptActionDto;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.facade.ExpertAutomationFacadeIntegration;
import com.company.product.utils.ValidationUtils;
import org.springframework.stereotype.Component;

/**
 * Converts the script-running action between its entity and its DTO.
 */
@Component
public class RunShellScriptFacadeIntegration implements ExpertAutomationFacadeIntegration<RunShellScriptAction, RunShellScriptActionDto> {

	@Override
	public Class<RunShellScriptAction> getModelClass() {
		return RunShellScriptAction.class;
	}

	@Override
	public Class<RunShellScriptActionDto> getDtoClass() {
		return RunShellScriptActionDto.class;
	}

	@Override
	public RunShellScriptActionDto toDto(RunShellScriptAction action) {
		// The interpreter is written with name(), which is the exact form toModel reads back with
		// valueOf; the entity's interpreter must be non-null here.
		RunShellScriptActionDto dto = new RunShellScriptActionDto()
				.setScriptInterpreter(action.getScriptInterpreter().name())
				.setPath(action.getPath())
				.setArguments(action.getArguments());
		dto.setId(action.getId()).setIndex(action.getIndex());
		return dto;
	}

	@Override
	public RunShellScriptAction toModel(RunShellScriptActionDto dto) {
		// The check runs first, so an empty path stops the conversion before any entity is built;
		// "path" fills the message's placeholder.
		ValidationUtils.assertNotEmpty(dto.getPath(), "common.error.empty.value", new Object[]{"path"});
		// A missing index becomes 0 and a missing interpreter becomes NONE. A non-null interpreter
		// must match a SCRIPT_INTERPRETER constant name exactly, or valueOf throws
		// IllegalArgumentException.
		return new RunShellScriptAction()
				.setId(dto.getId())
				.setIndex(dto.getIndex() == null ? 0 : dto.getIndex())
				.setScriptInterpreter(dto.getScriptInterpreter() == null
						? RunShellScriptAction.SCRIPT_INTERPRETER.NONE
						: RunShellScriptAction.SCRIPT_INTERPRETER.valueOf(dto.getScriptInterpreter()))
				.setPath(dto.getPath())
				.setArguments(dto.getArguments());
	}
}
