/*
 * Evaluates one condition and turns its boolean result into a flow decision for the site recovery.
 * A reachability condition checks the address from this server. Every other condition scans the
 * inventory machines of the chosen type for one whose name, id or tags match the search string;
 * for a running condition the machine must also be powered on. The configured outcome for true or
 * false picks the next step, and an unset outcome means continue. A go-to outcome resolves its
 * target by uuid, and the evaluation is recorded as an event before the response is chosen.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.SiteRecoveryCheckConditionActionEvaluatedEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

/**
 * The step of a CHECK_CONDITION action: evaluates the condition (a machine found by name, id or
 * tag exists, or runs; an address answers from this server) and follows the outcome the action gives
 * for the result: go on, end the site recovery successfully, stop it as failed, or go to another
 * action.
 */
@Component("SiteRecoveryCheckCondition")
@Scope("prototype")
public class SiteRecoveryCheckCondition extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    /**
     * Upper bound, in milliseconds, that isReachable waits for the address to answer; a silent
     * host makes the check take up to this long and then count as false.
     */
    private static final int REACHABLE_TIMEOUT_MS = 5000;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryCheckConditionActionDetails details = action.getSiteRecoveryCheckConditionActionDetails();
        // Without a condition type there is nothing to evaluate, so the step fails instead of
        // assuming a result.
        if (details == null || details.getConditionType() == null) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The condition of " + action.getName() + " is not set."));
        }
        boolean result;
        // Any exception here, such as an unknown host name or a resource check with no resource,
        // fails only this action and is logged; no outcome branch is taken.
        try {
            result = details.getConditionType() == SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE.IP_HOSTNAME_REACHABLE
                    ? InetAddress.getByName(details.getIpHostname()).isReachable(REACHABLE_TIMEOUT_MS)
                    : checkResource(details);
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
        SiteRecoveryCheckConditionActionDetails.ACTION_TYPE next = result ? details.getActionIfTrueType() : details.getActionIfFalseType();
        String targetUuid = result ? details.getActionIfTrueTargetActionUuid() : details.getActionIfFalseTargetActionUuid();
        // An unset outcome behaves as CONTINUE, so a condition without configured branches only
        // lets the recovery go on.
        if (next == null) {
            next = SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.CONTINUE;
        }
        // The target is looked up only for a go-to outcome, so the event below carries a null
        // target for the other outcomes.
        SiteRecoveryAction target = next == SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.GO_TO_ANOTHER_ACTION ? findAction(targetUuid) : null;
        // The event is emitted before the switch, so it is recorded even when the go-to target
        // turns out to be missing.
        alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new SiteRecoveryCheckConditionActionEvaluatedEvent(
                request.getJobRunContext().getJob(), result, next, action, target));
        switch (next) {
            case STOP_AND_FAIL:
                return RunSiteRecoveryActionResponse.failedSiteRecovery();
            case END_SUCCESSFULLY:
                return RunSiteRecoveryActionResponse.finishedSiteRecovery();
            case GO_TO_ANOTHER_ACTION:
                if (target == null) {
                    return RunSiteRecoveryActionResponse.failed((Object) ("The action to go to (" + targetUuid + ") is not in the job."));
                }
                return RunSiteRecoveryActionResponse.jumpToSpecificAction(targetUuid);
            default:
                return RunSiteRecoveryActionResponse.succeeded();
        }
    }

    /**
     * Whether a machine of the resource type matches the search (its name or its hypervisor id,
     * compared as the option says, ignoring case) and, for RESOURCE_RUNNING, is powered on.
     */
    private boolean checkResource(SiteRecoveryCheckConditionActionDetails details) throws Exception {
        // Both checks are needed because the switch below and the lowercasing in matches would
        // fail on a null resource type or search string.
        if (details.getResourceType() == null || details.getSearchString() == null) {
            throw new IllegalArgumentException("The condition names no resource.");
        }
        Class<? extends VirtualMachine> clazz = switch (details.getResourceType()) {
            case VMWARE_VM -> com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class;
            case HYPERV_VM -> com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine.class;
            case EC2_INSTANCE -> com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance.class;
        };
        boolean running = details.getConditionType() == SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE.RESOURCE_RUNNING;
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                for (VirtualMachine vm : gr.getAll(clazz)) {
                    // TAG compares against every tag string of the machine, ID against its
                    // hypervisor identifier, and any other method against its name, each as a
                    // one-element list.
                    List<String> values = details.getIdentificationMethod() == SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD.TAG
                            ? tags(vm) : Arrays.asList(details.getIdentificationMethod() == SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD.ID
                            ? vm.getPluginIdentifier() : vm.getName());
                    // The first machine that matches ends the scan with true. For example, a
                    // search "Web" with STARTS_WITH matches a machine named "WEB-01", but for a
                    // running condition only if its power state is ON.
                    if (values.stream().anyMatch(value -> matches(value, details))
                            && (!running || vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON)) {
                        return (T) Boolean.TRUE;
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
    }

    /**
     * The tags of the machine: a VMware VM's tag names, an EC2 instance's tag keys and values.
     */
    private static List<String> tags(VirtualMachine vm) {
        // Machines of other kinds, such as Hyper-V VMs, give an empty list, so a tag search never
        // matches them.
        List<String> tags = new ArrayList<>();
        if (vm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vmware && vmware.getTags() != null) {
            vmware.getTags().forEach(tag -> tags.add(tag.getName()));
        } else if (vm instanceof Ec2Instance instance && instance.getTags() != null) {
            // Both the key and the value of each EC2 tag are added, so the search can match either
            // one.
            instance.getTags().forEach(tag -> tags.addAll(Arrays.asList(tag.getTagKey(), tag.getTagValue())));
        }
        return tags;
    }

    /**
     * Compares without regard to case by lowering both sides with Locale.ROOT, so the result does
     * not depend on the server's locale. A null value never matches, and an unset option means
     * EQUALS. For example, value "App-Server" and search "server" with ENDS_WITH compare
     * "app-server" with "server" and match.
     */
    private static boolean matches(String value, SiteRecoveryCheckConditionActionDetails details) {
        if (value == null) {
            return false;
        }
        String v = value.toLowerCase(Locale.ROOT);
        String s = details.getSearchString().toLowerCase(Locale.ROOT);
        SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS option = details.getIdentificationMethodOption() == null
                ? SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS.EQUALS : details.getIdentificationMethodOption();
        return switch (option) {
            case EQUALS -> v.equals(s);
            case CONTAINS -> v.contains(s);
            case STARTS_WITH -> v.startsWith(s);
            case ENDS_WITH -> v.endsWith(s);
        };
    }

    /**
     * Finds the action with the given uuid, giving null for a null uuid or when no action has it;
     * when several match, the first one returned is used.
     */
    private SiteRecoveryAction findAction(String uuid) throws Exception {
        if (uuid == null) {
            return null;
        }
        List<SiteRecoveryAction> found = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.getMultipleByAttribute(SiteRecoveryAction.class, null, SiteRecoveryAction.UUID_FIELD, uuid);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }
}
