/*
 * Changes the static IPv4 settings of the VM a Hyper-V failover or failback switched to, following
 * the job's re-IP rules, through the host's virtual system management service. run checks the
 * job's re-IP mode, the job object's flag, the rules and the target VM, and powers the VM on when
 * it is not on. It then calls reIp, which waits for the guest's integration services, turns each
 * adapter into a GuestNetworkConfiguration, finds a rule and writes the result of apply back to
 * that adapter.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractReplicaVmAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Re-IPs the VM a Hyper-V failover or failback switched to when the job re-IPs and the job object
 * asks for it: each static IPv4 setting of the guest's network adapters that a re-IP rule of the
 * job matches is changed by the rule through the host (the guest's integration services apply
 * it; no guest credential is needed). The VM is powered on for that when it is off, and powered
 * off again afterwards when the job keeps VMs off.
 */
@Component("HypervReIpTargetVm")
@Scope("prototype")
public class ReIpTargetVm extends AbstractReplicaVmAction implements SupportsMainJoRun {

    /** How long the guest's integration services may take to answer after power on. */
    private static final long INTEGRATION_SERVICES_TIMEOUT = 10 * 60 * 1000L;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            // Skipped unless the job's mode is ALWAYS and the job object's reipEnabled is exactly
            // TRUE; a null flag counts as off.
            if (options == null || options.getReIpMode() != JobOptions.RE_IP_MODE.ALWAYS || !Boolean.TRUE.equals(sourceObject.getReipEnabled())) {
                return RunJobObjectActionResponse.skipped();
            }
            // Invalid vids and vids that no longer resolve to a ReIpRule are left out, so an empty
            // list can also mean every listed rule is gone.
            List<ReIpRule> rules = getRules(options);
            if (rules.isEmpty()) {
                return RunJobObjectActionResponse.skipped("the job has no re-IP rules");
            }
            // vm is bound only when the switch target resolves to a VirtualMachine; a null or
            // other object fails here, and unlike the catch below this failure sets no retry flag.
            if (!(getVm(getSwitchTargetVmVid(context)) instanceof VirtualMachine vm)) {
                return RunJobObjectActionResponse.failed("The target VM of " + context.getSrcInfo().getName() + " is not in the inventory.");
            }
            // Records whether this action powered the VM on, so the finally block only powers off
            // a VM it started itself; a VM that was already on is left as it is.
            boolean poweredOnHere = false;
            if (vm.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                powerOn(vm);
                poweredOnHere = true;
            }
            try {
                // Zero changed adapters is reported as skipped rather than failed; for example,
                // two static adapters that no rule matches give changed 0.
                int changed = reIp(vm, rules);
                alerter.info("re-IP of " + vm.getName() + ": " + changed + " network adapter(s) changed");
                return changed == 0 ? RunJobObjectActionResponse.skipped("no re-IP rule matches the addresses of " + vm.getName())
                        : RunJobObjectActionResponse.succeeded();
            } finally {
                // Runs after success, skip and exception alike; a null power option leaves the VM
                // on, and only an explicit FALSE powers it off.
                if (poweredOnHere && Boolean.FALSE.equals(options.getPowerVmsOn())) {
                    powerOff(vm);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Waits for the guest's integration services, then applies the first matching rule to each
     * adapter with a static IPv4 address.
     * @return the number of adapters changed
     */
    private int reIp(VirtualMachine vm, List<ReIpRule> rules) throws Exception {
        // Host and UUID are read from a reattached copy inside a read transaction and come back as
        // a two-element array, host first, then UUID.
        Object[] hostAndUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                VirtualMachine local = gr.reattach(vm);
                return (T) new Object[] {local.getHost(), local.getUuid()};
            }
        });
        // try-with-resources closes the host service on every exit, including the exception thrown
        // when the integration services do not answer.
        try (HypervService service = HypervUtils.createHypervService(gr, (HypervHost) hostAndUuid[0])) {
            Msvm_ComputerSystem hypervVm = HypervUtils.createVm((String) hostAndUuid[1], service);
            // Waits up to INTEGRATION_SERVICES_TIMEOUT, which is 10 × 60 × 1000 ms, ten minutes;
            // any result other than AVAILABLE aborts the re-IP before any adapter is touched.
            WaitForIntegrationToolsAvailableResponse wait = HypervUtils.waitForIntegrationToolsAvailable(
                    null, hypervVm, INTEGRATION_SERVICES_TIMEOUT, 0);
            if (wait.getResult() != WaitForIntegrationToolsAvailableResponse.RESULT.AVAILABLE) {
                throw new IllegalStateException("The integration services of " + vm.getName() + " do not answer (" + wait.getResult() + ")");
            }
            int changed = 0;
            List<Msvm_GuestNetworkAdapterConfiguration> adapters = hypervVm.getGuestNetworkAdapterConfigurations();
            // index is the adapter's position in the host's list and is stored on the
            // configuration along with the adapter's instance id.
            for (int index = 0; index < adapters.size(); index++) {
                Msvm_GuestNetworkAdapterConfiguration adapter = adapters.get(index);
                // DHCP adapters and adapters without a static IPv4 address give null; they are
                // skipped and not counted.
                GuestNetworkConfiguration configuration = toConfiguration(adapter, index);
                if (configuration == null) {
                    continue;
                }
                // Rule matching is shared with the ReIpTargetVm of the vmware package; null means
                // no rule fits this adapter's address.
                ReIpRule rule = com.company.product.hypervisors.vmware.job.run.action.jobObject.ReIpTargetVm.findRule(rules, configuration);
                if (rule != null) {
                    // The adapter's complete setting is written back for the VM's instance id, one
                    // call per changed adapter.
                    service.getVirtualSystemManagementService().setGuestNetworkAdapterConfiguration(hypervVm.getInstanceId(),
                            apply(adapter, configuration, rule));
                    changed++;
                }
            }
            return changed;
        }
    }

    /** The adapter's first static IPv4 setting; null for a DHCP adapter or one without IPv4. */
    private static GuestNetworkConfiguration toConfiguration(Msvm_GuestNetworkAdapterConfiguration adapter, int index) {
        // A DHCP adapter is never changed, even when it reports an IPv4 address.
        if (adapter.isDhcpEnabled()) {
            return null;
        }
        String[] addresses = adapter.getIpAddresses();
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] != null && addresses[i].matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                String[] dns = adapter.getDnsServers();
                // The subnet is taken at the same position as the address, or null when the
                // subnets array is shorter; the gateway and DNS servers come from the first one or
                // two entries.
                return new GuestNetworkConfiguration().setId(adapter.getInstanceId()).setIndex(index).setIpAddress(addresses[i])
                        .setSubnetMask(i < adapter.getSubnets().length ? adapter.getSubnets()[i] : null)
                        .setDefaultGateway(adapter.getDefaultGateways().length > 0 ? adapter.getDefaultGateways()[0] : null)
                        .setPrimaryDns(dns.length > 0 ? dns[0] : null).setSecondaryDns(dns.length > 1 ? dns[1] : null)
                        .setDhcpEnabled(false);
            }
        }
        return null;
    }

    /**
     * The adapter's settings with the matched address changed by the rule; the rule's subnet
     * mask, gateway and DNS servers replace the adapter's when it gives them.
     */
    private static Msvm_GuestNetworkAdapterConfiguration apply(Msvm_GuestNetworkAdapterConfiguration adapter,
            GuestNetworkConfiguration configuration, ReIpRule rule) {
        // The arrays are cloned, so the adapter read from the host keeps its values and the new
        // setting is a separate object.
        String[] addresses = adapter.getIpAddresses().clone();
        String[] subnets = adapter.getSubnets().clone();
        for (int i = 0; i < addresses.length; i++) {
            // Every entry equal to the matched address is rewritten, not only the first; other
            // addresses, such as IPv6 ones, keep their values.
            if (configuration.getIpAddress().equals(addresses[i])) {
                addresses[i] = AbstractVmReIpService.createTargetIpAddress(addresses[i], rule);
                // The rule's mask replaces the subnet at the same position only when the rule
                // gives a mask and that position exists.
                if (rule.getTargetSubnetMask() != null && i < subnets.length) {
                    subnets[i] = rule.getTargetSubnetMask();
                }
            }
        }
        List<String> dns = new ArrayList<>();
        for (String server : new String[] {rule.getPrimaryDns(), rule.getSecondaryDns()}) {
            if (server != null && !server.isBlank()) {
                dns.add(server.trim());
            }
        }
        // DHCP stays off in the written setting, and the gateway is replaced only when the rule
        // gives a non-blank one.
        return new Msvm_GuestNetworkAdapterConfiguration().setInstanceId(adapter.getInstanceId()).setDhcpEnabled(false)
                .setIpAddresses(addresses).setSubnets(subnets)
                .setDefaultGateways(rule.getDefaultGateway() == null || rule.getDefaultGateway().isBlank()
                        ? adapter.getDefaultGateways() : new String[] {rule.getDefaultGateway().trim()})
                .setDnsServers(dns.isEmpty() ? adapter.getDnsServers() : dns.toArray(new String[0]));
    }

    /**
     * Resolves the job's rule vids in list order and never returns null.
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
}
