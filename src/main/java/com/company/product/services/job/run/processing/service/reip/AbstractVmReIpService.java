package com.company.product.services.job.run.processing.service.reip;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Re-IP of a recovered or failed-over VM: reads the network configuration of its guest and
 * applies re-IP rules to it. A rule maps a source address pattern to a target pattern by octet;
 * a "*" octet keeps the VM's own value (192.168.1.* to 10.0.1.* turns 192.168.1.17 into 10.0.1.17).
 */
public abstract class AbstractVmReIpService {

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final String WILDCARD = "*";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /** all IPv4 configurations of the guest's network adapters */
    public abstract List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception;

    /** the configurations with a static (not DHCP) address */
    public abstract List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception;

    /** applies the rule to one adapter inside the guest */
    public abstract GuestProgramExecutionResponse configureGuestNetworkConfiguration(VirtualMachine vm, Credential credential,
            GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception;

    protected static boolean isIpv4(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /**
     * The dotted IPv4 subnet mask of a prefix length: 24 gives 255.255.255.0; values outside
     * 0..32 are clamped to that range.
     */
    protected static String convertPrefixLengthToSubnetMask(int prefixLength) {
        int length = Math.max(0, Math.min(32, prefixLength));
        long mask = length == 0 ? 0L : (0xFFFFFFFFL << (32 - length)) & 0xFFFFFFFFL;
        return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
    }

    /**
     * The address the rule gives the VM: each "*" octet of the target pattern takes the current
     * address's octet, the other octets come from the pattern.
     */
    public static String createTargetIpAddress(String currentIpAddress, ReIpRule reIpRule) {
        String[] current = currentIpAddress.split("\\.");
        String[] target = reIpRule.getTargetIp().trim().split("\\.");
        if (current.length != 4 || target.length != 4) {
            return reIpRule.getTargetIp();
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                result.append('.');
            }
            result.append(WILDCARD.equals(target[i]) ? current[i] : target[i]);
        }
        return result.toString();
    }
}
