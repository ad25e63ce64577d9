/*
 * Stores and runs one kind of workflow action: a script with an interpreter choice and an argument
 * string. save copies the given action's fields onto the stored row, or onto a new one, and keeps
 * its added time. run builds the command list and starts the process in the script's folder with
 * standard error merged into the output. It then waits for the process, logs the command, exit
 * code and output, and turns a non-zero exit into an exception. For the Windows command processor,
 * an argument that names a parameter whose value holds special characters is refused before
 * substitution.
 */
package com.company.product.services.util.expert.automation.core.action.shell.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceException;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceIntegration;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stores the script-running actions of a workflow and runs them: the interpreter with the script and its
 * arguments, each $parameter of the arguments replaced by the job's value. A script that exits with a non-zero
 * code fails the action; its output goes to the log.
 */
@Service
public class RunShellScriptServiceIntegration implements ExpertAutomationServiceIntegration<RunShellScriptAction> {

    /** Characters the Windows command interpreter gives a meaning to on its command line. */
    private static final Pattern CMD_SPECIAL = Pattern.compile("[&|<>^%\"\\r\\n]");

    /** An argument: a double-quoted text (quotes removed) or a run of non-blank characters. */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public Class<RunShellScriptAction> getModelClass() {
        return RunShellScriptAction.class;
    }

    @Override
    public List<RunShellScriptAction> getActions(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
        try {
            return gr.getMultipleByAttribute(RunShellScriptAction.class, null, RunShellScriptAction.WORKFLOW_FIELD, workflow);
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    @Override
    public void save(AutomationWorkflow workflow, RunShellScriptAction action) throws ExpertAutomationServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // A null id and an id no longer stored both lead to a new row, which is the only case
            // that sets added.
            RunShellScriptAction stored = action.getId() == null ? null : gr.get(RunShellScriptAction.class, action.getId());
            if (stored == null) {
                stored = new RunShellScriptAction().setAdded(now);
            }
            // Fields are copied onto the stored row rather than saving the passed object, so added
            // and the id stay those already stored.
            stored.setWorkflow(workflow)
                    .setIndex(action.getIndex())
                    .setScriptInterpreter(action.getScriptInterpreter())
                    .setPath(action.getPath())
                    .setArguments(action.getArguments())
                    .setUpdated(now);
            gr.save(stored);
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    @Override
    public void test(AutomationWorkflow workflow, RunShellScriptAction action) throws ExpertAutomationServiceException {
        // Takes the same path as a real run, only with ActionParameters.EMPTY in place of the
        // job's values.
        run(workflow, action, ActionParameters.EMPTY);
    }

    @Override
    public void run(AutomationWorkflow workflow, RunShellScriptAction action, ActionParameters parameters) throws ExpertAutomationServiceException {
        try {
            List<String> command = createCommand(action, parameters);
            // Merging standard error means one stream carries all output, and relative paths
            // inside the script resolve against the script's own folder.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .directory(new File(action.getPath()).getAbsoluteFile().getParentFile()).start();
            // Closing its input gives a script that reads standard input an end of input instead
            // of leaving it waiting.
            process.getOutputStream().close();
            // Output is read to the end before waitFor, since a process that fills an unread pipe
            // can block and never exit.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            alerter.info(Lang.get("services.expert.automation.shell.finished", workflow.getName(), String.join(" ", command), exitCode, output));
            if (exitCode != 0) {
                throw new ExpertAutomationServiceException(Lang.get("services.expert.automation.shell.failed", action.getPath(), exitCode));
            }
        } catch (ExpertAutomationServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    private List<String> createCommand(RunShellScriptAction action, ActionParameters parameters) {
        List<String> command = new ArrayList<>();
        boolean cmd = false;
        // NONE adds no prefix, so the script path itself becomes the program to start.
        switch (action.getScriptInterpreter()) {
            case BASH -> command.add("bash");
            case SH -> command.add("sh");
            case CMD -> {
                command.addAll(List.of("cmd.exe", "/c"));
                cmd = true;
            }
            case POWERSHELL -> command.addAll(List.of("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File"));
            case NONE -> { }
        }
        command.add(new File(action.getPath()).getAbsolutePath());
        if (action.getArguments() != null) {
            // Example: the text -v "my file" $name gives the arguments -v, my file and $name. The
            // quotes are dropped, and an unclosed quote is kept as part of a word.
            Matcher m = ARGUMENT.matcher(action.getArguments());
            while (m.find()) {
                String argument = m.group(1) != null ? m.group(1) : m.group(2);
                // The check sees the argument before substitution, so the placeholder names are
                // still written in it.
                if (cmd) {
                    checkCmdArgument(argument, parameters);
                }
                command.add(substitute(argument, parameters));
            }
        }
        return command;
    }

    /** Refuses a parameter value used in the argument that the Windows command interpreter would re-parse. */
    private static void checkCmdArgument(String argument, ActionParameters parameters) {
        Map<ExpertAutomationConstants.PARAMETER, Object> mapping = parameters == null ? null : parameters.getMapping();
        if (mapping == null) {
            return;
        }
        for (Map.Entry<ExpertAutomationConstants.PARAMETER, Object> e : mapping.entrySet()) {
            // Example: with the command processor, an argument containing a parameter's
            // placeholder fails when that parameter's value holds & or a line break. The
            // IllegalArgumentException reaches run's caller wrapped as
            // ExpertAutomationServiceException.
            if (argument.contains(ExpertAutomationConstants.PARAMETER_PREFIX + e.getKey().getValue())
                    && CMD_SPECIAL.matcher(String.valueOf(e.getValue())).find()) {
                throw new IllegalArgumentException("Parameter value not allowed for cmd.exe: " + e.getKey().getValue());
            }
        }
    }

    /** Replaces each $name of a known parameter that has a value; other text stays as written. */
    private static String substitute(String argument, ActionParameters parameters) {
        Map<ExpertAutomationConstants.PARAMETER, Object> mapping = parameters == null ? null : parameters.getMapping();
        if (mapping == null || mapping.isEmpty()) {
            return argument;
        }
        String result = argument;
        // Every occurrence of each placeholder in the mapping is replaced, one parameter after
        // another.
        for (Map.Entry<ExpertAutomationConstants.PARAMETER, Object> e : mapping.entrySet()) {
            result = result.replace(ExpertAutomationConstants.PARAMETER_PREFIX + e.getKey().getValue(), String.valueOf(e.getValue()));
        }
        return result;
    }
}
