/*
 * Describes one resource to copy from a source folder to a system folder and, when marked
 * executable, the command-line parameters to run it with. Both paths come from plain string
 * concatenation of a folder and the name: getResourcePath gives sourcePath + name and
 * getSystemPath gives systemPath + name. The parameter adders return the same instance so calls
 * can be chained. A parameter marked for log exclusion is remembered so that toString can hide it.
 */
package com.company.product.services.rts.rts.core.upload;

import com.company.product.services.i18n.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadResource {

    private String name;
    private String sourcePath;
    private String systemPath;
    /**
     * Set only by the constructors. The two-argument form leaves it false, and toString prints the
     * exec path and parameters only when it is true.
     */
    private boolean isExecute;
    /**
     * Both lists start as null and are created on first use by their getters, so a resource with
     * no parameters never allocates them.
     */
    private List<String> parameters;
    private List<String> excluded;

    public UploadResource(String name,
                          String sourcePath) {
        this.name = name;
        this.sourcePath = sourcePath;
        this.isExecute = false;
    }

    public UploadResource(String name,
                          String sourcePath,
                          boolean isExecute) {
        this.name = name;
        this.sourcePath = sourcePath;
        this.isExecute = isExecute;
    }

    public String getName() {
        return name;
    }

    public boolean isExecute() {
        return isExecute;
    }

    public List<String> getParameters() {
        if (null == parameters) {
            parameters = new ArrayList<String>();
        }

        return parameters;
    }

    public String[] getParametersAsArray() {
        // Goes through getParameters, so a resource with no parameters yields an empty array
        // instead of failing on a null list.
        List<String> parameters = getParameters();
        return parameters.toArray(new String[parameters.size()]);
    }

    public UploadResource addParameter(String parameter) {
        getParameters().add(parameter);
        return this;
    }

    public UploadResource addParameter(String parameter,
                                       boolean excludeFromLog) {
        addParameter(parameter);

        // Excluded entries are matched by string value in toString. Any equal parameter is
        // therefore hidden too, even one added without the flag.
        if (excludeFromLog) {
            getExcluded().add(parameter);
        }

        return this;
    }

    public UploadResource addEscapedParameter(String parameter) {
        // Wraps the value in double quotes without escaping anything inside, so the value my file
        // becomes one parameter, "my file".
        addParameter("\"" + parameter + "\"");
        return this;
    }

    public UploadResource addEscapedParameter(String parameter,
                                              boolean excludeFromLog) {
        // The quoted form is what enters the excluded list, so it matches the stored parameter
        // when toString compares them.
        addParameter("\"" + parameter + "\"", excludeFromLog);
        return this;
    }

    public UploadResource setSystemPath(String systemPath) {
        this.systemPath = systemPath;
        return this;
    }

    public String getSystemPath() {
        return systemPath + name;
    }

    @Override
    public String toString() {
        // The default string form hides excluded parameters.
        return toString(true);
    }

    public String toString(boolean exclude) {
        StringBuilder result = new StringBuilder();
        result.append("UploadResource{");
        result.append("name='").append(name).append('\'');
        result.append(", sourcePath='").append(sourcePath).append('\'');

        if (isExecute) {
            // The exec part reads as systemPath, then name, then each parameter after a space.
            // With systemPath /opt/, name run.sh and parameters -a and -b, it gives
            // execPath='/opt/run.sh -a -b'.
            result.append(", execPath='").append(systemPath).append(name);
            for (String parameter : getParameters()) {
                if (exclude && getExcluded().contains(parameter)) {
                    // Only the rendered text is replaced, using the RenderingUtils password
                    // helper; the stored parameter stays unchanged.
                    parameter = RenderingUtils.obfuscatePassword(parameter);
                }
                result.append(' ').append(parameter);
            }
            result.append('\'');
        }

        result.append('}');
        return result.toString();
    }

    private List<String> getExcluded() {
        if (excluded == null) {
            excluded = new ArrayList<String>();
        }

        return excluded;
    }

    public String getResourcePath() {
        return sourcePath + name;
    }
}
