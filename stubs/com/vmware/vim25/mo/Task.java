// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

/**
 * A host task. The in-memory host completes its tasks at once, so a task is born finished.
 */
public class Task extends ManagedObject {

    public static final String SUCCESS = "success";

    private final TaskInfo taskInfo;

    public Task(ServerConnection serverConnection, ManagedObjectReference mor) {
        this(serverConnection, mor, null);
    }

    public Task(ServerConnection serverConnection, ManagedObjectReference mor, TaskInfo taskInfo) {
        super(serverConnection, mor);
        if (taskInfo == null) {
            taskInfo = new TaskInfo();
            taskInfo.setState(TaskInfoState.SUCCESS);
        }
        taskInfo.setKey(mor.getValue());
        taskInfo.setTask(mor);
        this.taskInfo = taskInfo;
    }

    /** A finished task of the host with the given result. */
    public static Task succeeded(ServerConnection sc, String name, Object result) {
        TaskInfo info = new TaskInfo();
        info.setName(name);
        info.setState(TaskInfoState.SUCCESS);
        info.setResult(result);
        info.setProgress(100);
        return new Task(sc, newMor(sc), info);
    }

    /** A task of the host that failed with the given fault. */
    public static Task failed(ServerConnection sc, String name, MethodFault fault, String message) {
        TaskInfo info = new TaskInfo();
        info.setName(name);
        info.setState(TaskInfoState.ERROR);
        LocalizedMethodFault error = new LocalizedMethodFault();
        error.setFault(fault);
        error.setLocalizedMessage(message);
        info.setError(error);
        return new Task(sc, newMor(sc), info);
    }

    private static ManagedObjectReference newMor(ServerConnection sc) {
        return new ManagedObjectReference("Task", "task-" + VsphereInventory.host(sc.getIp()).next());
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * @return the final state's wire value: "success" or "error"
     */
    public String waitForTask() {
        return taskInfo.getState().value();
    }
}
