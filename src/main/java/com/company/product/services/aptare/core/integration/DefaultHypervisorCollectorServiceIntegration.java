package com.company.product.services.aptare.core.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import org.springframework.stereotype.Service;

/**
 * The data collector feed's view of every hypervisor type without an integration of its own: a virtual machine is
 * contained in its cluster (its host when it is in none), any other item (a host, a cluster, a machine) names
 * itself; the options summaries list the job's main backup or recovery options.
 */
@Service
public class DefaultHypervisorCollectorServiceIntegration implements HypervisorCollectorServiceIntegration {

    @Override
    @N
    public String getContainerName(@N Identifiable item) {
        if (item instanceof VirtualMachine vm) {
            Identifiable container = vm.getCluster() != null ? vm.getCluster() : vm.getHost();
            if (container != null) {
                return container.getName();
            }
        }
        return item == null ? null : item.getName();
    }

    @Override
    public String getBackupJobOptionsSummary(Job job) {
        JobOptions options = job.getJobOptions();
        if (options == null) {
            return "";
        }
        return Lang.get("aptare.options.summary.backup", text(options.getApplicationAwareMode()), text(options.getDifferentialTrackingMode()),
                text(options.getNetworkAccelerationMode()), text(options.getBackupEncryptionMode()), text(options.getTransporterMode()));
    }

    @Override
    public String getRecoveryJobOptionsSummary(Job job) {
        JobOptions options = job.getJobOptions();
        if (options == null) {
            return "";
        }
        return Lang.get("aptare.options.summary.recovery", text(options.getRecoveryType()), text(options.getPowerVmsOn()),
                text(options.getNetworkMappingMode()), text(options.getReIpMode()), text(options.getTransporterMode()));
    }

    private static String text(@N Object value) {
        return value == null ? "-" : String.valueOf(value);
    }
}
