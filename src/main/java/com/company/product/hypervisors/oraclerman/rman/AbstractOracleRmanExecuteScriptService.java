/*
 * Runs a named RMAN script on the host of an Oracle database and turns its console output into a
 * success, failed or stopped response. executeCommand maps the request's command to a script
 * resource name and its parameters to a USING clause. executeScript then reattaches the database
 * and its discovery item, uploads the script to the transporter host with the item's OS
 * credentials, and runs the command a subclass builds. Subclasses supply both the command text and
 * the way it is run, writing output to the stream they are handed. Any error, including login and
 * name-resolution exceptions raised from the output, leaves as
 * OracleRmanExecuteScriptServiceException.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.CouldResolveServiceNameException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractOracleRmanExecuteScriptService {

  @Autowired
  private GenericResolver gr;

  @Autowired
  @Qualifier("AlerterMain")
  protected Alerter alerter;

  @Autowired
  private OracleRmanTransporterHostService oracleRmanTransporterHostService;

  @Autowired
  private TransporterDiscoveryService transporterDiscoveryService;

  /**
   * Captures a quoted absolute path after USING. The group is greedy, so it runs to the last quote
   * in the text: " USING '/u01/cf.bkp'" gives "/u01/cf.bkp", while " USING '/a' '/b'" gives "/a'
   * '/b".
   */
  private static final Pattern USING_PATH_PATTERN = Pattern.compile("USING '(\\/.*)'");

  public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request)
          throws OracleRmanExecuteScriptServiceException {

    try {
      String commandScript = getCommandScript(request.getCommand());

      // Null or empty params give null. Otherwise they are joined by single spaces after " USING
      // ", so ["'/u01/cf.bkp'", "x"] becomes " USING '/u01/cf.bkp' x". The params are a format
      // argument, not the pattern, so their quotes survive MessageFormat.
      String paramsStr = CollectionUtils.isNullOrEmpty(request.getParams()) ? null :
              MessageFormat.format(" USING {0}", String.join(" ", request.getParams()));

      return executeScript(request.getDatabase(), request.getType(), commandScript, paramsStr, request.getStopListener());
    } catch (OracleRmanExecuteScriptServiceException e) {
      throw new OracleRmanExecuteScriptServiceException(e);
    }
  }

  /**
   * Returns null when the command has no entry in COMMAND_SCRIPT_MAP; executeScript then skips the
   * upload but still builds and runs a command.
   */
  private String getCommandScript(OracleRmanConstants.COMMAND command) {
    return OracleRmanConstants.COMMAND_SCRIPT_MAP.get(command);
  }

  private ExecuteCommandResponse executeScript(OracleRmanDatabase database, OracleRmanConstants.COMMAND_TYPE type,
                                               String commandScript, String params, StopListener stopListener)
          throws OracleRmanExecuteScriptServiceException {
    ByteArrayOutputStream scriptOutput = null;
    try {
      // Both entities are reattached through the resolver before their fields are read; the
      // discovery item supplies the transporter host, the OS user and the password.
      database = gr.reattach(database);
      val di = gr.reattach(database.getDiscoveryItem());
      val th = oracleRmanTransporterHostService.getTransporterByDi(di);
      val credential = new Credential()
              .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
              .setUsername(di.getOsUsername())
              .setPassword(di.getOsPassword());
      // The subclass builds the command before any upload; commandScript is also the file name the
      // script is uploaded under.
      val command = getExecuteScriptCommand(type, di, commandScript, params);
      // Resources are read under the oraclerman/ prefix; with a null script name this string goes
      // unused because the upload block is skipped.
      val scriptFile = "oraclerman/" + commandScript;

      if(commandScript != null) {
        // Only restore-controlfile.rman on a Linux discovery item is rewritten; any other script,
        // or any other host type, is uploaded unchanged from its resource.
        if("restore-controlfile.rman".equals(commandScript)
                && OracleRmanDiscoveryItem.TYPE.LINUX == di.getType()) {
          //On Linux, the path from the USING clause is written into the script before uploading it
          if(params != null) {
            final Matcher matcher = USING_PATH_PATTERN.matcher(params);
            // If params are null or hold no quoted absolute path, nothing is uploaded on this
            // branch, and the command still runs.
            if(matcher.find()) {
              String path = matcher.group(1);
              String scriptFileString = StreamUtils.readResourceAsString(scriptFile);
              // Every literal &1 in the script becomes the path; quoteReplacement stops any $ or
              // backslash in the path from being read as a group reference.
              scriptFileString = scriptFileString.replaceAll("&1", Matcher.quoteReplacement(path));

              // The script bytes use the platform default charset, as does the output decoding
              // below.
              try (InputStream inputStream = new ByteArrayInputStream(scriptFileString.getBytes())) {
                alerter.l7info("oracle.rman.services.execute.upload", new Object[]{scriptFile, commandScript});
                transporterDiscoveryService.uploadFile(th, credential, inputStream, commandScript, stopListener);
              }
            }
          }
        }
        else {
          try (InputStream inputStream = StreamUtils.getResourceAsStream(scriptFile)) {
            alerter.l7info("oracle.rman.services.execute.upload", new Object[]{scriptFile, commandScript});
            transporterDiscoveryService.uploadFile(th, credential, inputStream, commandScript, stopListener);
          }
        }
      }

      alerter.l7info("oracle.rman.services.discovery.database.script.execute", new Object[]{commandScript});
      alerter.l7info("oracle.rman.services.execute.start", new Object[]{commandScript, database.getName()});
      scriptOutput = new ByteArrayOutputStream();
      final com.company.product.services.transporter.discovery.call.ExecuteCommandResponse response =
              executeCommand(th, credential, command, scriptOutput, Integer.valueOf(14400), stopListener);

      String output = scriptOutput.toString();

      // A clean exit status is not enough: any output containing the text ERROR also counts as a
      // failure.
      if (response.isFailed() || isErrorResponse(output)) {
        alerter.error(Lang.get("oracle.rman.services.execute.failed", new Object[]{response.getExitCode(), output}));

        // May throw a login or name-resolution exception. The catch below wraps it, so callers see
        // it as the cause, and no stopped or failed response is returned in that case.
        handleErrorResponse(output);

        // Stopped is checked only on this failure path, so a stopped run is reported as stopped
        // rather than as failed.
        if (response.isStopped()) {
          return ExecuteCommandResponse.stopped(output, response.getExitCode());
        }

        return ExecuteCommandResponse.failed(output, response.getExitCode());
      }
      alerter.l7info("oracle.rman.services.execute.success", new Object[]{output});
      return ExecuteCommandResponse.success(output);
    } catch (Throwable t) {
      throw new OracleRmanExecuteScriptServiceException(t);
    } finally {
      // Null only when an exception occurred before the stream was created.
      if (scriptOutput != null) {
        try {
          scriptOutput.close();
        } catch (IOException e) {
          alerter.error(e);
        }
      }
    }
  }

  /**
   * Checks run in this order and the first match throws, so output that matches both name
   * resolution and bad credentials reports name resolution. Output that matches none returns
   * normally.
   */
  private void handleErrorResponse(String output) throws DatabaseLoginException, CouldResolveServiceNameException {
    if(OracleRmanUtils.isCouldResolveServiceName(output)) {
      throw new CouldResolveServiceNameException(Lang.get("oracle.rman.error.cannot.resolve"));
    }
    if(OracleRmanUtils.isInvalidCredential(output)) {
      throw new DatabaseLoginException(Lang.get("oracle.rman.error.invalid.credentials"));
    }
    if(OracleRmanUtils.isInsufficientPrivileges(output)) {
      throw new DatabaseLoginException(Lang.get("oracle.rman.error.insufficient.privileges"));
    }
  }

  /**
   * Builds the command text for the discovery item's host; params is either null or the USING
   * clause with its leading space.
   */
  protected abstract String getExecuteScriptCommand(final OracleRmanConstants.COMMAND_TYPE type,
                                                    final OracleRmanDiscoveryItem discoveryItem,
                                                    final String commandScript,
                                                    final String params);
  /**
   * Runs the command on the transporter host and writes its console output to outputStream;
   * executeScript always passes 14400 as maxTimeout.
   */
  protected abstract com.company.product.services.transporter.discovery.call.ExecuteCommandResponse executeCommand(final TransporterHost transporterHost,
                                                           final Credential credential,
                                                           final String command,
                                                           final OutputStream outputStream,
                                                           final Integer maxTimeout,
                                                           final StopListener stopListener) throws OracleRmanExecuteScriptServiceException;

  /**
   * A case-sensitive substring test: ERROR matches, lowercase error does not.
   */
  private boolean isErrorResponse(String response) {
    return response.contains("ERROR");
  }
}
