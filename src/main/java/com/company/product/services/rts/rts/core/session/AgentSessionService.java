package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.agent.AgentService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Opens and closes agent sessions: the recovery agent is installed (or updated) on the machine
 * items are recovered to, with the session's credentials, and removed again when the session
 * closes. The agent of a Windows machine is the Windows agent, of any other the Linux agent.
 */
@Service
public class AgentSessionService extends CommonSessionService {

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    /**
     * Installs the agent and makes the session ACTIVE with the agent's host info; on failure the
     * session is CLOSED and the operation failed with the reason.
     */
    public void openAgentSession(AgentSessionContext context, ItemRecoveryOperation operation) throws RtsItemRecoveryServiceException {
        synchronized (context.getLOCK()) {
            operation.setStarted();
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        }
        try {
            Credential credential = toPluginCredential(context);
            // a session on a transporter without a sign-in (the default scan server) runs its commands through it
            HostInfo hostInfo = isOnTransporter(context) ? toHostInfo(context) : agentServiceOf(context).install(credential,
                    context.getPort(), false, context.isCheckPrerequisites(), null);
            if (hostInfo == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.agent.was.uninstalled"));
            }
            synchronized (context.getLOCK()) {
                if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                    // closed while the agent was being installed
                    agentServiceOf(context).cleanup(hostInfo);
                    operation.setFailed().setReason(Lang.get("services.flr.error.session.state.is.not.active"));
                    return;
                }
                context.setHostInfo(hostInfo)
                        .setNew(false)
                        .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                operation.setSucceeded();
            }
        } catch (Throwable t) {
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getMessage(t));
            }
            throw t instanceof RtsItemRecoveryServiceException e ? e : new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Removes the agent from the machine (when the session cleans up after itself) and marks the
     * session CLOSED.
     */
    public void closeAgentSession(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        HostInfo hostInfo = context.getHostInfo();
        try {
            if (hostInfo != null && !isOnTransporter(context)) {
                agentServiceOf(context).cleanup(hostInfo);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            context.setHostInfo(null);
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }
    }

    private static boolean isOnTransporter(AgentSessionContext context) {
        return context.getTransporterHost() != null && (context.getCredential() == null || context.getCredential().getUsername() == null);
    }

    private static HostInfo toHostInfo(AgentSessionContext context) {
        TransporterHost th = context.getTransporterHost();
        return new HostInfo(th.getHost(), null, null, context.isWindows() ? HostInfo.OS_TYPE.WINDOWS : HostInfo.OS_TYPE.LINUX)
                .setPort(th.getPort()).setKey(th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getKeyInBytes())
                .setFingerprint(th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getFingerprintInBytes());
    }

    private AgentService agentServiceOf(AgentSessionContext context) {
        return context.isWindows() ? windowsAgentService : linuxAgentService;
    }

    /**
     * The session's credentials for the machine: those stored under the credential's id, or the
     * ones given with the session.
     */
    private Credential toPluginCredential(AgentSessionContext context) {
        CredentialDto dto = context.getCredential();
        String username = dto == null ? null : dto.getUsername();
        String password = dto == null ? null : dto.getPassword();
        if (dto != null && dto.getId() != null) {
            com.company.product.services.credential.core.model.Credential stored =
                    gr.get(com.company.product.services.credential.core.model.Credential.class, dto.getId());
            if (Objects.nonNull(stored)) {
                username = stored.getUsername();
                password = stored.getPassword();
            }
        }
        return new Credential(List.of(context.getIpAddress()), username, password);
    }
}
