/*
 * Checks whether a known antivirus service is running on a remote host that is reached through an
 * agent. The public method reads the agent session context from ephemeral storage and loads the
 * antivirus definitions from a JSON resource on the classpath. It then runs a service-listing
 * command through the Windows or Linux agent service and matches every output line against every
 * definition. The first match gives a success response carrying that antivirus; otherwise the
 * response carries a localized reason. Failures are wrapped in ScanServerServiceException, and a
 * host with no key becomes the master-password reason.
 */
package com.company.product.services.scanserver.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScanServerHelperService {

  /**
   * Two agent beans are chosen by qualifier, and each call picks one from the session's isWindows
   * flag.
   */
  @Autowired
  @Qualifier("WindowsAgentService")
  private AgentService windowsAgentService;

  @Autowired
  @Qualifier("LinuxAgentService")
  private AgentService linuxAgentService;

  @Autowired
  private EphemeralDataService ephemeralDataService;

  /**
   * On Windows, only the SERVICE_NAME lines of the service query are kept; on Linux, PAGER=cat
   * keeps systemctl from paging its list of active services.
   */
  private static final String QUERY_RUNNING_SERVICES_WINDOWS_COMMAND = "sc query | findstr SERVICE_NAME";
  private static final String QUERY_RUNNING_SERVICES_LINUX_COMMAND = "export PAGER=cat && systemctl --type=service --state=active";

  private static final String ANTIVIRUS_INFOS_KEY = "AntivirusInfos";

  /**
   * Checks whether antivirus is running on the machine
   *
   * @return Antivirus info response
   * @throws ScanServerServiceException
   */
  public TestAntivirusAvailableResponse testAntivirusAvailable(final String sessionUuid)
      throws ScanServerServiceException {

    // The context is stored under the "ITEM_RECOVERY_SERVICE" namespace, keyed by session. This
    // lookup and isWindows run before the try, so their exceptions are not wrapped.
    final AgentSessionContext context = (AgentSessionContext) ephemeralDataService
        .get("ITEM_RECOVERY_SERVICE", sessionUuid);
    final boolean isWindows = context.isWindows();

    try {
      final List<AntivirusInfo> antivirusInfos = getAntiVirusInfoList();
      // A null list yields an "antivirus not found" failure; otherwise the session uuid is
      // attached to the host check's response.
      return antivirusInfos == null
          ? new TestAntivirusAvailableResponse()
          .setSuccess(false)
          .setReason(Lang.get("services.scanserver.error.av.not.found"))
          .setAgentSessionUuid(sessionUuid)
          : testAntivirusAvailable(context.getHostInfo(), isWindows, antivirusInfos).setAgentSessionUuid(sessionUuid);
    } catch (Throwable t) {
      // Any failure, including a failed config read or agent call, becomes
      // MASTER_PASSWORD_REQUIRED when host info exists but has no key; otherwise the throwable is
      // wrapped as the cause.
      if (context.getHostInfo() != null && context.getHostInfo().getKey() == null) {
        throw new ScanServerServiceException(ScanServerServiceConstants.REASON.MASTER_PASSWORD_REQUIRED);
      } else {
        throw new ScanServerServiceException(t);
      }
    }
  }

  private List<AntivirusInfo> getAntiVirusInfoList() throws ScanServerServiceException {
    try {
      final Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
      final JsonObject object = readAntivirusConfigurationJson(gson);

      // Takes the "AntivirusInfos" array, turns it back into text and deserializes it through a
      // TypeToken, which keeps the List element type. If the key is missing, getAsJsonArray
      // returns null, and the toString call throws; that exception is wrapped below.
      return gson
          .fromJson(object.getAsJsonArray(ANTIVIRUS_INFOS_KEY).toString(), new TypeToken<List<AntivirusInfo>>() {
          }.getType());
    } catch (Throwable t) {
      throw new ScanServerServiceException(t);
    }
  }

  private JsonObject readAntivirusConfigurationJson(Gson gson) throws ScanServerServiceException {
    // Loaded through the context class loader, and closed by try-with-resources. A missing
    // resource gives a null stream, so the InputStreamReader constructor throws, and that is
    // wrapped as ScanServerServiceException.
    try (InputStream inputStreamObject = Thread.currentThread().getContextClassLoader()
        .getResourceAsStream("antivirus/antivirus-configuration.json")) {

      return gson.fromJson(new InputStreamReader(inputStreamObject, StandardCharsets.UTF_8), JsonObject.class);
    } catch (Throwable t) {
      throw new ScanServerServiceException(t);
    }
  }

  private TestAntivirusAvailableResponse testAntivirusAvailable(
      final HostInfo hostInfo, final boolean isWindows, final List<AntivirusInfo> antivirusInfos)
      throws AgentServiceException, ScanServerServiceException {
    final TestAntivirusAvailableResponse response = new TestAntivirusAvailableResponse();

    // The agent writes the command output into this in-memory buffer, which is read only after
    // runCommand returns.
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    final AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
    final String command = isWindows
        ? QUERY_RUNNING_SERVICES_WINDOWS_COMMAND
        : QUERY_RUNNING_SERVICES_LINUX_COMMAND;

    // The request sets no stop listener and no timeout.
    final AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
        .setHostInfo(hostInfo)
        .setScriptPath(command)
        .setOutputStream(stream)
        .setStopListener(null)
        .setTimeout(null);
    final ExecuteCommandResponse executeCommandResponse = agentService.runCommand(request);

    // A null agent response is reported as a connection timeout in the response rather than
    // thrown.
    if (executeCommandResponse == null) {
      return response
          .setSuccess(false)
          .setReason(ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT.getDescription());
    }
    if (executeCommandResponse.isOk()) {
      // Output is split on CRLF. If it uses a bare \n, the whole text stays one element, and the
      // contains checks below still scan all of it.
      final List<String> services = new ArrayList<>(Arrays.asList(stream.toString().split("\r\n")));

      // Definitions are tried in list order, so the first one matching any line wins. For example,
      // a serviceName "AbcSvc" matches the line "SERVICE_NAME: ABCSVC", because both sides are
      // lowercased; serviceOtherName is compared as stored against the lowercased line.
      for (AntivirusInfo avInfo : antivirusInfos) {
        String serviceName = avInfo.getServiceName();
        String serviceOtherName = avInfo.getServiceOtherName();

        for (String s : services) {
          final String service = s.toLowerCase();

          if (service.contains(serviceName.toLowerCase())
              || (serviceOtherName != null && service.contains(serviceOtherName))) {
            return response
                .setSuccess(true)
                .setAntivirusInfo(avInfo);
          }
        }
      }
    }
    // Reached when the command did not report ok, or when no definition matched any line.
    return response
        .setSuccess(false)
        .setReason(ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN.getDescription());
  }
}
