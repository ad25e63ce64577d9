// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A program to run in the guest */
public class GuestProgramSpec {

    private String programPath;

    private String arguments;

    private String workingDirectory;

    private String[] envVariables;

    public String getProgramPath() {
        return programPath;
    }

    public void setProgramPath(String programPath) {
        this.programPath = programPath;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String[] getEnvVariables() {
        return envVariables;
    }

    public void setEnvVariables(String[] envVariables) {
        this.envVariables = envVariables;
    }
}
