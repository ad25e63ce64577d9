/*
 * Runs as a main job object action and exits early, as skipped, unless the job's re-IP mode is
 * ALWAYS, the source object has re-IP enabled and the job has rules. It then requires a re-IP
 * credential and the switch target VM, and fails without either. After that it powers the VM on if
 * needed and walks the guest's static configurations, giving each the first matching rule. The
 * finally block around that loop reverts only a power-on this run made, on every exit: success, a
 * refused adapter or an exception. findRule and matches are static and hold no state.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.reip.VmwareVmReIpService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractReplicaVmAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Re-IPs the VM a VMware failover or failback switched to when the job re-IPs and the job object
 * asks for it: each static IPv4 configuration of the guest that a re-IP rule of the job matches
 * (the rule's source address, "*" octets matching any value, within the rule's source mask) is
 * changed by the rule through VMware Tools, with the job object's re-IP credential. The VM is
 * powered on for that when it is off, and powered off again afterwards when the job keeps VMs off.
 */
@Component(ReIpTargetVm.BEAN_NAME)
@Scope("prototype")
public class ReIpTargetVm extends AbstractReplicaVmAction implements SupportsMainJoRun {

    /**
     * Name of the prototype bean; each lookup gets a new instance.
     */
    public static final String BEAN_NAME = "VmwareReIpTargetVm";

    /**
     * Used twice per run: once to list the guest's static configurations, then once per matched
     * configuration to apply its rule.
     */
    @Autowired
    private VmwareVmReIpService reIpService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            // Reattached so the re-IP flag and credential vid are read from current session state.
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            // Boolean.TRUE.equals treats a null flag the same as false, so a source object with no
            // flag set is skipped.
            if (options == null || options.getReIpMode() != JobOptions.RE_IP_MODE.ALWAYS || !Boolean.TRUE.equals(sourceObject.getReipEnabled())) {
                return RunJobObjectActionResponse.skipped();
            }
            // the job's rule list is read in a session (the run's job is detached)
            List<ReIpRule> rules = new ArrayList<>();
            // The lambda fills a list declared outside it, because a lambda can only capture
            // effectively final locals; the options are reattached so their rule vid list resolves
            // inside this read.
            gr.read(() -> rules.addAll(getRules(gr.reattach(options))));
            // Empty when the vid list is null, or none of its vids is valid and resolves to a
            // ReIpRule. This counts as skipped, while a missing credential below counts as failed.
            if (rules.isEmpty()) {
                return RunJobObjectActionResponse.skipped("the job has no re-IP rules");
            }
            // An invalid vid skips the inventory lookup, so both an unset and an unresolved
            // credential end as null.
            Credential credential = ValidationUtils.isValidVid(sourceObject.getReipCredentialVid())
                    ? InventoryUtils.get(gr, sourceObject.getReipCredentialVid()) : null;
            if (credential == null) {
                return RunJobObjectActionResponse.failed("No re-IP credential is set for " + context.getSrcInfo().getName() + ".");
            }
            // The pattern match also fails when getVm returns null, so a missing VM and a
            // non-VMware one give the same failure.
            if (!(getVm(getSwitchTargetVmVid(context)) instanceof VirtualMachine vm)) {
                return RunJobObjectActionResponse.failed("The target VM of " + context.getSrcInfo().getName() + " is not in the inventory.");
            }
            // Records whether this run changed the power state, so the finally block never powers
            // off a VM that was already running.
            boolean poweredOnHere = false;
            // Any state other than ON, not only OFF, triggers the power-on.
            if (vm.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                powerOn(vm);
                poweredOnHere = true;
            }
            try {
                int changed = 0;
                // Each configuration gets at most one rule, the first match in the job's list
                // order, so the order of overlapping rules decides which one applies.
                for (GuestNetworkConfiguration configuration : reIpService.collectStaticGuestNetworkConfigurations(vm)) {
                    ReIpRule rule = findRule(rules, configuration);
                    if (rule != null) {
                        // the guest script's answer tells a refused re-IP
                        String error = VmwareUtils.detectReipError(reIpService.configureGuestNetworkConfiguration(vm, credential, configuration, rule));
                        // The first refused adapter ends the run as failed; adapters already
                        // changed stay changed, and the finally block still runs.
                        if (error != null) {
                            return RunJobObjectActionResponse.failed(Lang.get(error, vm.getName()));
                        }
                        changed++;
                    }
                }
                // Logged even when no adapter changed.
                alerter.info("re-IP of " + vm.getName() + ": " + changed + " network adapter(s) changed");
                return changed == 0 ? RunJobObjectActionResponse.skipped("no re-IP rule matches the addresses of " + vm.getName())
                        : RunJobObjectActionResponse.succeeded();
            } finally {
                // A null power option leaves the VM running; only an explicit FALSE reverts the
                // power-on.
                if (poweredOnHere && Boolean.FALSE.equals(options.getPowerVmsOn())) {
                    powerOff(vm);
                }
            }
        } catch (Throwable t) {
            // This catch also takes a failure of powerOn, or of powerOff in the finally block; the
            // latter replaces the result the loop returned.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Keeps the job's rule order. Invalid vids, unresolved vids and objects that are not ReIpRule
     * are dropped without notice.
     */
    private List<ReIpRule> getRules(JobOptions options) {
        List<ReIpRule> rules = new ArrayList<>();
        if (options.getReIpRuleVidList() != null) {
            for (String vid : options.getReIpRuleVidList()) {
                Object rule = ValidationUtils.isValidVid(vid) ? InventoryUtils.get(gr, vid) : null;
                if (rule instanceof ReIpRule reIpRule) {
                    rules.add(reIpRule);
                }
            }
        }
        return rules;
    }

    /**
     * The first rule whose source address and mask match the adapter's address.
     */
    public static ReIpRule findRule(List<ReIpRule> rules, GuestNetworkConfiguration configuration) {
        String address = configuration.getIpAddress();
        // A configuration without an address never matches any rule.
        if (address == null) {
            return null;
        }
        for (ReIpRule rule : rules) {
            if (matches(rule.getSourceIp(), address)
                    && (rule.getSourceSubnetMask() == null || configuration.getSubnetMask() == null
                    || rule.getSourceSubnetMask().trim().equals(configuration.getSubnetMask().trim()))) {
                return rule;
            }
        }
        return null;
    }

    private static boolean matches(String pattern, String address) {
        if (pattern == null) {
            return false;
        }
        String[] expected = pattern.trim().split("\\.");
        String[] actual = address.trim().split("\\.");
        // Both sides need exactly four parts. IPv6 addresses and short patterns such as 10.1.*
        // never match, and 10.1.2. splits into three parts because split drops trailing empty
        // strings.
        if (expected.length != 4 || actual.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (!"*".equals(expected[i]) && !expected[i].equals(actual[i])) {
                return false;
            }
        }
        return true;
    }
}
