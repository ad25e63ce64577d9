// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A message with its arguments */
public class LocalizableMessage {

    private String key;

    private KeyAnyValue[] arg;

    private String message;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public KeyAnyValue[] getArg() {
        return arg;
    }

    public void setArg(KeyAnyValue[] arg) {
        this.arg = arg;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
