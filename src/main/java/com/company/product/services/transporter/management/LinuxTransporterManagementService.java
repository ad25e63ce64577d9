package com.company.product.services.transporter.management;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Administration of the Linux machine a deployed transporter runs on, over SSH.
 */
@Service
public class LinuxTransporterManagementService {

    /**
     * Rewrites the /etc/fstab entries that name a device (/dev/...) to name the file system by its label, so the
     * machine still boots when disks attached later change the device names. Entries of devices without a label,
     * and the original file (/etc/fstab.bak), are kept.
     */
    static final String CHANGE_FSTAB_TO_LABELS =
            "cp /etc/fstab /etc/fstab.bak && "
                    + "awk '{ if ($1 ~ /^\\/dev\\//) { cmd = \"blkid -s LABEL -o value \" $1; label = \"\"; cmd | getline label; close(cmd); "
                    + "if (label != \"\") { $1 = \"LABEL=\" label } } print }' /etc/fstab.bak > /etc/fstab";

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Makes the transporter machine mount its file systems by label.
     */
    public void changeBootConfigByLabel(SshConnectionInfo connectionInfo) throws TransporterServiceException {
        if (connectionInfo == null) {
            return;
        }
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            ExecuteResponse response = ssh.execCmd(builder.reset().build(CHANGE_FSTAB_TO_LABELS));
            if (response.isFailure()) {
                throw new TransporterServiceException("the boot configuration of " + connectionInfo.getHost()
                        + " could not be changed: " + response.getResult().trim());
            }
            alerter.l7info("services.transporter.boot.config.by.label", connectionInfo.getHost());
        } catch (TransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
