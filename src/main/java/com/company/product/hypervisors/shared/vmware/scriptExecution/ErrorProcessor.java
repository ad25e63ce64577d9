/*
 * Turns a failed guest script action on a VMware or vCloud virtual machine into an alarm event and
 * a detailed log entry. processException first logs the exception and resolves the VM's info
 * record through VmwareUtils or VcloudUtils. It then takes the root cause and picks an event by
 * that cause's simple class name. Some cases open a session on the VM's host to read the power
 * state, the tools status or the server URL for the event. Last, it builds a detail string from
 * the root cause and logs it with the class name. The private helpers return null when they have
 * nothing to add, so callers test for null before appending.
 */
package com.company.product.hypervisors.shared.vmware.scriptExecution;

import com.company.product.hypervisors.shared.vmware.event.EventError107;
import com.company.product.hypervisors.shared.vmware.event.EventError108;
import com.company.product.hypervisors.shared.vmware.event.EventError110;
import com.company.product.hypervisors.shared.vmware.event.EventError115;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudVmInfo;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError106;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError112;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Xử lý Error cho các tác vụ với script Execution
 */
@Component("VmwareErrorProcessor")
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ErrorProcessor {

    /**
     * Receives both the plain exception log and every alarm event raised here; it is wired to the
     * bean qualified as AlerterJobs.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Passed to VmwareUtils.toVmInfo or VcloudUtils.toVmInfo to build the VM info record, whose
     * host info and morId the host-session cases use.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Xử lý lỗi
     *
     * @param e           lỗi
     * @param vm          vitural machine
     * @param displayName tên action
     * @throws Exception
     */
    public void processException(Exception e, VirtualMachine vm, String displayName) throws Exception {

        // Gui ra log
        alerter.error(e);

        // The concrete VM class decides which of these two records is assigned. Any other VM class
        // throws FeatureNotSupportedException after the exception has been logged but before any
        // alarm is raised.
        VmwareVmInfo vmwareVmInfo = null;
        VcloudVmInfo vcloudVmInfo = null;
        if (vm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            vmwareVmInfo = VmwareUtils.toVmInfo(gr, (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm);
        } else if (vm instanceof com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) {
            vcloudVmInfo = VcloudUtils.toVmInfo(gr, (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine) vm);
        } else throw new FeatureNotSupportedException();

        // Lấy mor ID cho vm
        String morId = (vmwareVmInfo != null) ? vmwareVmInfo.getMorId() : vcloudVmInfo.getMorId();

        // Placeholder text used in events wherever a power state or tools status is missing.
        String NA = Lang.get("common.na");

        // Tên  Vm
        String vmName = vm.getName();

        // Lấy ra lỗi MethodFault nếu có
        Throwable t = Utils.getRootCause(e);
        // The switch matches on the simple class name only, so an exception class with one of
        // these names matches whatever its package is. For example, any class named
        // InvalidArgument leads to EventError108.
        String className = t.getClass().getSimpleName();

        switch (className) {
            // A guest login failure and an invalid argument share EventError108, which carries
            // only the action and VM names.
            case "InvalidGuestLogin":
            case "InvalidArgument": {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError108(displayName, vmName));
                break;
            }
            case "GuestPermissionDenied": {
              alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError109(displayName, vmName));
                break;
            }
            // Opens a session on the VM's host and rebuilds the managed VM object from morId. It
            // then reports the current power state name, or the NA text when the runtime info is
            // null.
            case "InvalidPowerState": {
                // Máy ảo ở trạng thái không hợp lệ (on off)
                if (vmwareVmInfo != null) {
                    // The alarm is raised inside the callback given to runOn, using the service
                    // instance si that runOn supplies.
                    VmwareUtils.runOn(vmwareVmInfo.getHostInfo(), (si) -> {
                        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
                        VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError106(displayName, vmName,
                                                                                   runtime == null ? NA : runtime.getPowerState().name()));
                    });
                } else if (vcloudVmInfo != null) {
                    // The vCloud branch repeats the same steps through VcloudUtils.
                    VcloudUtils.runOn(vcloudVmInfo.getHostInfo(), (si) -> {
                        com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(morId, si);
                        VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError106(displayName, vmName,
                                                                                   runtime == null ? NA : runtime.getPowerState().name()));
                    });
                }
                break;
            }
            // Three guest-tools faults share EventError107, which reports the tools running status
            // and the tools version status read from the VM's guest info.
            case "GuestOperationsUnavailable":
            case "GuestOperationsFault":
            case "GuestComponentsOutOfDate": {
                // Tools Không running hoặc không hỗ trợ
                if (vmwareVmInfo != null) {
                    VmwareUtils.runOn(vmwareVmInfo.getHostInfo(), (si) -> {
                        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, si);
                        GuestInfo info = vmwareVm.getGuest();
                        String toolsRunning = null;
                        String toolsVersion = null;
                        // When guest info is null, both statuses stay null and become the NA text
                        // in the event.
                        if (info != null)
                        {
                            toolsRunning = info.getToolsRunningStatus();
                            toolsVersion = info.getToolsVersionStatus();
                        }

                        // A null status becomes NA; a non-null status goes through
                        // CommonUtils.firstNonEmpty with NA as the second choice.
                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError107(displayName, vmName, toolsRunning == null ? NA : CommonUtils.firstNonEmpty(toolsRunning, NA), toolsVersion == null ? NA : CommonUtils.firstNonEmpty(toolsVersion, NA)));
                    });
                } else if (vcloudVmInfo != null) {
                    VcloudUtils.runOn(vcloudVmInfo.getHostInfo(), (si) -> {
                        com.vmware.vim25.mo.VirtualMachine vmwareVm = VcloudUtils.createVm(morId, si);
                        GuestInfo info = vmwareVm.getGuest();
                        String toolsRunning = null;
                        String toolsVersion = null;
                        if (info != null)
                        {
                            toolsRunning = info.getToolsRunningStatus();
                            toolsVersion = info.getToolsVersionStatus();
                        }

                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError107(displayName, vmName, toolsRunning == null ? NA : CommonUtils.firstNonEmpty(toolsRunning, NA), toolsVersion == null ? NA : CommonUtils.firstNonEmpty(toolsVersion, NA)));
                    });
                }
                break;
            }
            // These guest-side refusals report the description of the original exception e, not of
            // the root cause t.
            case "OperationNotSupportedByGuest":
            case "OperationDisabledByGuest":
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError110(displayName, vmName, Utils.getDescription(e)));
                break;
            // The event carries the URL of the server connection opened for the VM's host.
            case "NoPermission": {
                // do User không đủ quyền
                if (vmwareVmInfo != null) {
                    VmwareUtils.runOn(vmwareVmInfo.getHostInfo(), (si) -> {
                        String host = si.getServerConnection().getUrl();
                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError112(displayName, vmName, host));
                    });
                } else if (vcloudVmInfo != null) {
                    VcloudUtils.runOn(vcloudVmInfo.getHostInfo(), (si) -> {
                        String host = si.getServerConnection().getUrl();
                        alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError112(displayName, vmName, host));
                    });
                }
                break;
            }
            // A NullPointerException as the root cause gets its own event, EventError115, with no
            // further detail.
            case "NullPointerException": {
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError115(displayName, vmName));
                break;
            }
            case "RestrictedVersion": {
                // ESXI bản free không hỗ trợ
               alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError105(displayName, vmName, Lang.get("notification.error105.reason.freeesxi")));
                break;
            }
            // Unlike every other case, this alarm uses SOURCE.JOB instead of SOURCE.JOB_EXECUTION.
            // A file-fault text is appended in parentheses: a FileFault on /tmp/x gives the
            // free-space reason followed by " (File fault :'/tmp/x)". Without a FileFault, no
            // suffix is added.
            case "FileNotFound": {

                // Hết không gian ở thư mục tạm
                String reason = getFileFaultMessage(t);
                alerter.alarmError(SOURCE.JOB, new EventError105(displayName, vmName, Lang.get("notification.error105.reason.free.space") + (reason == null ? "" : " (" + reason + ")")));
                break;
            }
            // When a SystemError reason is present, it is appended after the description of e,
            // separated by one space.
            case "SystemError": {
                String reason = getSystemErrorMessage(t);
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError105(displayName, vmName, reason == null ? Utils.getDescription(e) : Utils.getDescription(e) + " " + reason));
                break;
            }
            // Any other root cause class reports only the description of the original exception.
            default:
                // trường hợp lỗi mặc định còn lại
                alerter.alarmError(SOURCE.JOB_EXECUTION, new EventError105(displayName, vmName, Utils.getDescription(e)));
                break;

        }

        // gui ghi chi tiết lỗi lên file log
        String detailedMessage = getDetailMessage(t);
        // The detail is null for a root cause that is not a MethodFault, such as
        // NullPointerException, and the log call still receives it.
        alerter.l7error("vmware.script.execution.methodfault.exception.detail.message", className, detailedMessage);
    }


    /**
     * Builds a detail string for a MethodFault root cause. It starts with a part specific to
     * NoPermission, InvalidArgument, FileNotFound or SystemError, then adds " Details : " and the
     * generic fault text when that text is not blank. For example, a SystemError with reason
     * "disk" and fault message "m", and no fault cause, gives "System error :'disk; Details :
     * [m]". Any other Throwable yields null.
     */
    private String getDetailMessage(Throwable t) {
        StringBuilder result = new StringBuilder();
        if (t instanceof MethodFault) {
            // The other MethodFault types skip this switch and get only the generic details.
            switch (t.getClass().getSimpleName()) {
                case "NoPermission": {
                    String noPermissionMessage = getNoPermissionMessage(t);
                    if (noPermissionMessage != null)
                        result.append(noPermissionMessage);
                    break;
                }
                case "InvalidArgument": {
                    String invalidArgumentMessage = getInvalidArgumentMessage(t);
                    if (invalidArgumentMessage != null)
                        result.append(invalidArgumentMessage);
                    break;
                }
                case "FileNotFound": {
                    String fileFaultMessage = getFileFaultMessage(t);
                    if (fileFaultMessage != null)
                        result.append(fileFaultMessage);
                    break;
                }
                case "SystemError": {
                    String systemErrorMessage = getSystemErrorMessage(t);
                    if (systemErrorMessage != null) {
                        result.append(systemErrorMessage);
                    }
                    break;
                }
            }

            // Overload resolution picks the MethodFault version here, so this line is not a
            // recursive call.
            String detailMessage = getDetailMessage((MethodFault) t);
            if (StringUtils.isNotBlank(detailMessage)) {
                // The semicolon is added only when both a specific part and details exist.
                if (result.length() > 0)
                    result.append(";");
                result.append(" Details : ").append(detailMessage);
            }

        }
        return StringUtils.trimToNull(result.toString());
    }

    /**
     * Returns the fault cause's localized message when it is not blank and ignores everything else
     * in that case. Otherwise it combines a PlatformConfigFault's text with the fault messages in
     * square brackets: text T with messages A and B gives "T [A, B]". It returns null when nothing
     * is found.
     */
    private String getDetailMessage(MethodFault fault) {

        // Lấy ra lỗi gốc
        LocalizedMethodFault cause = fault.getFaultCause();
        if (cause != null && StringUtils.isNotBlank(cause.getLocalizedMessage())) {
            return cause.getLocalizedMessage();
        }

        StringBuilder result = new StringBuilder();

        // Với PlatformConfigFault lấy message trong tag text
        if (fault instanceof PlatformConfigFault) {
            String text = ((PlatformConfigFault) fault).getText();
            if (StringUtils.isNotBlank(text)) {
                result.append(text);
            }
        }

        // Lấy message
        LocalizableMessage[] messages = fault.getFaultMessage();
        // A message array without text still yields nothing here, because getAsText returns an
        // empty string rather than null.
        if (messages != null && messages.length > 0) {
            String message = getAsText(messages);
            if (StringUtils.isNotBlank(message)) {
                result.append(" [").append(message).append("]");
            }
        }

        return StringUtils.trimToNull(result.toString());
    }


    /**
     * Formats the denied object and privilege, for example "No permission :
     * MOR[type='VirtualMachine', value='vm-1'], PrivilegeId =P". Returns null for any other
     * Throwable.
     */
    private String getNoPermissionMessage(Throwable t) {
        StringBuilder result = new StringBuilder();
        if (t instanceof NoPermission) {
            ManagedObjectReference mor = ((NoPermission) t).getObject();
            result.append("No permission")
                  .append(" : ").append("MOR[type='").append(mor.getType()).append("', value='").append(mor.getValue()).append("']")
                  .append(", PrivilegeId =").append(((NoPermission) t).getPrivilegeId());
        }
        return StringUtils.trimToNull(result.toString());
    }

    /**
     * Returns null for input that is not an InvalidArgument, or when no invalid property is set.
     * The leading space is trimmed away, so property p gives "Invalid Argument :'p".
     */
    private String getInvalidArgumentMessage(Throwable t) {
        StringBuilder result = new StringBuilder();
        if (t instanceof InvalidArgument) {
            String invalidProperty = ((InvalidArgument) t).getInvalidProperty();
            if (invalidProperty != null) {
                result.append(" Invalid Argument :'").append(invalidProperty);
            }
        }
        return StringUtils.trimToNull(result.toString());
    }

    /**
     * Returns text only for a FileFault root cause. processException also uses it for the
     * FileNotFound alarm reason.
     */
    private String getFileFaultMessage(Throwable t) {
        StringBuilder result = new StringBuilder();
        if (t instanceof FileFault) {
            result.append(" File fault :'").append(((FileFault) t).getFile());
        }
        return StringUtils.trimToNull(result.toString());
    }

    /**
     * Returns text only for a SystemError root cause. processException also uses it for the
     * SystemError alarm reason.
     */
    private String getSystemErrorMessage(Throwable t) {
        StringBuilder result = new StringBuilder();
        if (t instanceof SystemError) {
            result.append(" System error :'").append(((SystemError) t).getReason());
        }
        return StringUtils.trimToNull(result.toString());
    }


    /**
     * Joins each message's text with ", ". For a null or empty array it returns an empty string
     * rather than null.
     */
    private String getAsText(LocalizableMessage[] messages) {
        StringBuilder result = new StringBuilder();
        if (messages != null && messages.length > 0) {
            int i = 0;
            for (LocalizableMessage message : messages) {
                // i counts the messages, so only the first one gets no separator.
                result.append(i++ == 0 ? "" : ", ").append(getAsText(message));
            }
        }
        return StringUtils.trimToEmpty(result.toString());
    }

    /**
     * Prefers the message's own text. Otherwise it falls back to the key followed by the
     * arguments, so key k with arguments a=1 and b=2 gives "k[a=1, b=2]".
     */
    private String getAsText(LocalizableMessage message) {

        if (StringUtils.isNotBlank(message.getMessage())) {
            return message.getMessage();
        }

        // Lấy key và arguments
        StringBuilder result = new StringBuilder();
        result.append(message.getKey());
        KeyAnyValue[] args = message.getArg();
        if (args != null && args.length > 0) {
            result.append("[");
            for (int i = 0; i < args.length; i++) {
                result.append(i == 0 ? "" : ", ");
                result.append(args[i].key).append("=").append(args[i].value);
            }
            result.append("]");
        }
        return result.toString();
    }
}
