/*
 * Holds a script to run on a target, its command-line parameters, and the names of the side files
 * it shares with the caller: protocol log, response, request and stop signal. The static factories
 * build a ready-to-run script in four steps. They add key=value required parameters that point
 * each side file into the target folder, add a Debug flag taken from the session transporter's
 * logging level, and set the command line to the script's path in that folder, which makes
 * isExecute true. Parameters can be marked for exclusion so that toString(true) hides them.
 */
package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;
import com.nakivo.nbr.controller.remote.Transporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecoveryScript {

    /**
     * Keys of the key=value parameters that the factories pass to the script; each value is the
     * target folder joined with the matching file name field.
     */
    private static final String PROTOCOL_FILE_PROPERTY_NAME = "ProtocolFileName";
    private static final String RESPONSE_FILE_PROPERTY_NAME = "ResponseFileName";
    private static final String REQUEST_FILE_PROPERTY_NAME = "RequestFileName";

    private static final String STOP_FILE_PROPERTY_NAME = "StopFileName";

    /**
     * Initial values of the file name fields. The factories read those fields right after
     * construction with no setter in between, so scripts they build always use these names.
     */
    private static final String DEFAULT_PROTOCOL_FILE_NAME = "protocol.log";
    private static final String DEFAULT_RESPONSE_FILE_NAME = "response.json";
    private static final String DEFAULT_REQUEST_FILE_NAME = "request.json";
    private static final String DEFAULT_STOP_FILE_NAME = "stop.signal";


    private String name;
    private String commandLine;

    /**
     * parameters holds everything passed to the script, in order. requiredParameters holds only
     * the key=value entries, which also appear in parameters. excluded lists values to hide in
     * toString. All three are created lazily.
     */
    private List<String> parameters;
    private List<String> requiredParameters;
    private List<String> excluded;

    /**
     * String representing name for protocol file that script will write progress to.
     *
     */
    private String protocolFileName = DEFAULT_PROTOCOL_FILE_NAME;
    /**
     * Script should write the result of the operation when the execution is succeeded.
     * When the script execution is failed, error can be written to the same file
     * (optional).
     */
    private String responseFileName = DEFAULT_RESPONSE_FILE_NAME;
    private String requestFileName = DEFAULT_REQUEST_FILE_NAME;
    /**
     * Script should stop the execution and exit when it  detects appearance of this file.
     */
    private String stopFileName = DEFAULT_STOP_FILE_NAME;

    /**
     * Null when the script is built from a name alone; only the File constructor sets it.
     */
    private File file;

    /**
     * Indicates whether script gets its initial input as json-file
     */
    private boolean jsonRequest = false;

    public RecoveryScript() {
        // Delegates to the deprecated name constructor, which leaves the name empty and the file
        // null.
        this("");
    }

    public RecoveryScript(File file) {
        // Uses only the last path element as the name, so a file at scripts/restore.sh is named
        // restore.sh.
        this(file.getName());
        this.file = file;
    }

    /**
     * @deprecated Use constructor with File object instead
     */
    @Deprecated
    public RecoveryScript(String name) {
        setName(name);
    }

    /**
     * @deprecated Use constructor with File object instead
     */
    @Deprecated
    public RecoveryScript(String name, String resultLog, String errorLog) {
        setName(name);
        // resultLog and errorLog set the protocol and response file names respectively.
        setResultLogName(resultLog);
        setErrorLogName(errorLog);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<String>();
        }
        return parameters;
    }

    public String[] getParametersForScript() {
        return getParameters().toArray(new String[0]);
    }

    public void addParameter(String parameter) {
        getParameters().add(parameter);
    }

    public List<String> getRequiredParameters() {
        if (requiredParameters == null) {
            requiredParameters = new ArrayList<String>();
        }
        return requiredParameters;
    }

    public void addRequiredParameter(String key, String value) {
        // Formats the pair as key=value, so Debug and true give Debug=true. The same string goes
        // into both lists, so it is also passed to the script.
        String parameter = String.format("%s=%s", key, value);
        getRequiredParameters().add(parameter);
        getParameters().add(parameter);
    }

    public void addParameter(String parameter, boolean excludeFromLog) {
        addParameter(parameter);

        // Exclusion is matched by value in toString, so every parameter equal to this one is
        // hidden as well.
        if (excludeFromLog) {
            getExcluded().add(parameter);
        }
    }

    public void addEscapedParameter(String parameter) {
        addParameter("\"" + parameter + "\"");
    }

    public void addEscapedParameter(String parameter, boolean excludeFromLog) {
        addParameter("\"" + parameter + "\"", excludeFromLog);
    }

    public boolean isExecute() {
        // A script counts as executable once any command line is set, an empty string included.
        return commandLine != null;
    }

    public String getProtocolFileName() {
        return protocolFileName;
    }

    public void setProtocolFileName(String protocolFileName) {
        this.protocolFileName = protocolFileName;
    }

    /**
     * @deprecated Use getProtocolFileName() instead
     * @return protocol filename
     */
    @Deprecated
    public String getResultLogName() {
        return getProtocolFileName();
    }

    /**
     * Sets the protocol file name.
     */
    public void setResultLogName(String resultLogName) {
        setProtocolFileName(resultLogName);
    }

    public String getResponseFileName() {
        return responseFileName;
    }

    public void setResponseFileName(String responseFileName) {
        this.responseFileName = responseFileName;
    }

    /**
     * @deprecated Use getResponseFileName() instead
     * @return response filename
     */
    @Deprecated
    public String getErrorLogName() {
        return getResponseFileName();
    }

    /**
     * @deprecated Use setResponseFileName() instead
     */
    @Deprecated
    public void setErrorLogName(String errorLogName) {
        setResponseFileName(errorLogName);
    }

    public String getRequestFileName() {
        return requestFileName;
    }

    public void setRequestFileName(String requestFileName) {
        this.requestFileName = requestFileName;
    }

    public String getStopFileName() {
        return stopFileName;
    }

    public void setStopFileName(String stopFileName) {
        this.stopFileName = stopFileName;
    }

    /**
     * Get command line set by setCommandLine(...) or createWithFileParams(...)
     * @return command line
     */
    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    private List<String> getExcluded() {
        if (excluded == null) {
            excluded = new ArrayList<String>();
        }

        return excluded;
    }

    public File getFile() {
        return file;
    }

    public boolean isJsonRequest() {
        return jsonRequest;
    }

    public void setJsonRequest(boolean jsonRequest) {
        this.jsonRequest = jsonRequest;
    }

    @Override
    public String toString() {
        // Unlike UploadResource, the default string form shows excluded parameters in full;
        // toString(true) is needed to hide them.
        return toString(false);
    }

    public String toString(boolean exclude) {
        final StringBuilder parameters = new StringBuilder();
        int i = 0;
        parameters.append('[');
        for (String parameter : getParameters()) {
            if (exclude && getExcluded().contains(parameter)) {
                parameter = RenderingUtils.obfuscatePassword(parameter);
            }
            // Writes a comma before every entry except the first and quotes each one, so
            // parameters a and b render as ["a","b"].
            parameters.append(i++ == 0 ? "" : ',').append('"').append(parameter).append('"');
        }
        parameters.append(']');

        return "RecoveryScript{" +
                "name='" + name + '\'' +
                ", file=" + file +
                ", parameters=" + parameters.toString() +
                ", isExecute=" + isExecute() +
                ", protocolFileName='" + protocolFileName + '\'' +
                ", responseFileName='" + responseFileName + '\'' +
                ", stopFileName='" + stopFileName + '\'' +
                '}';
    }

    public static RecoveryScript create(String resourceFilePath) {
        File file = new File(resourceFilePath);
        // Only builds the File object; nothing here checks that the path exists.
        return new RecoveryScript(file);
    }

    public static RecoveryScript createWithFileParamsJson(String resourceFilePath,
                                                          String targetScriptFolder,
                                                          AgentSessionContext agentSessionContext) {
        // Starts from the base parameters and appends RequestFileName last. For the folder
        // /tmp/s/, the list therefore ends with RequestFileName=/tmp/s/request.json, and the
        // script is then marked as taking JSON input.
        RecoveryScript script = createWithFileParams(resourceFilePath, targetScriptFolder, agentSessionContext);
        script.addRequiredParameter(REQUEST_FILE_PROPERTY_NAME, targetScriptFolder + script.getRequestFileName());
        script.setJsonRequest(true);

        return script;
    }

    private static RecoveryScript createWithFileParams(String resourceFilePath,
                                                       String targetScriptFolder,
                                                       AgentSessionContext agentSessionContext) {
        RecoveryScript script = create(resourceFilePath);
        // The folder is joined to each name by plain concatenation, so it must already end with a
        // path separator. With /tmp/s/, the parameters become
        // ProtocolFileName=/tmp/s/protocol.log, ResponseFileName=/tmp/s/response.json,
        // StopFileName=/tmp/s/stop.signal and Debug=true or false, in that order.
        script.addRequiredParameter(PROTOCOL_FILE_PROPERTY_NAME, targetScriptFolder + script.getProtocolFileName());
        script.addRequiredParameter(RESPONSE_FILE_PROPERTY_NAME, targetScriptFolder + script.getResponseFileName());
        script.addRequiredParameter(STOP_FILE_PROPERTY_NAME, targetScriptFolder + script.getStopFileName());
        script.addRequiredParameter("Debug", getDebugFlagStringRepresentationFromAgentSessionContext(agentSessionContext));
        // Setting the command line is what makes isExecute report true for the built script.
        script.setCommandLine(targetScriptFolder + script.getName());

        return script;
    }

    private static String getDebugFlagStringRepresentationFromAgentSessionContext(AgentSessionContext agentSessionContext) {
        // Stays false unless every link from the session context to the transporter's host info is
        // present, the mount session is a VirtualMountSessionImpl, and the logging level is DEBUG.
        // agentSessionContext itself is used without a null check, so callers must pass one.
        boolean result = false;

        VirtualMountSessionContext virtualMountSessionContext = agentSessionContext.getVirtualMountSessionContext();
        if (Objects.nonNull(virtualMountSessionContext)) {
            VirtualMountSession virtualMountSession = virtualMountSessionContext.getVirtualMountSession();
            if (Objects.nonNull(virtualMountSession) && virtualMountSession instanceof VirtualMountSessionImpl) {
                Transporter transporter = ((VirtualMountSessionImpl) virtualMountSession).getSource();

                if (Objects.nonNull(transporter)) {
                    TransporterHostInfo transporterHostInfo = transporter.getInfo();
                    if (Objects.nonNull(transporterHostInfo)) {
                        TransporterConstants.LOGGING_LEVEL loggingLevel = transporterHostInfo.getLoggingLevel();
                        result = loggingLevel == TransporterConstants.LOGGING_LEVEL.DEBUG;
                    }
                }
            }
        }

        // Returned as the text true or false, which becomes the value of the Debug parameter.
        return Boolean.toString(result);
    }

}
