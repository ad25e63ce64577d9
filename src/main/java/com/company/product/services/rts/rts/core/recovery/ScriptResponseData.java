/*
 * A JSON-bound envelope for script output, holding a status code, a message, warnings, a typed
 * data list and a mounted database name. Getters replace missing fields with defaults, so callers
 * need no null checks. isSuccess treats a code of 0 as success.
 */
package com.company.product.services.rts.rts.core.recovery;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ScriptResponseData<T> {

    private Integer code;

    private String message;

    private List<String> warnings;

    private List<T> data;

    private String mountedDatabase;

    /**
     * A missing code is stored as 0, so a response without a code counts as success in isSuccess.
     */
    public Integer getCode() {
        if (Objects.isNull(code)) {
            code = 0;
        }

        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getWarnings() {
        if (Objects.isNull(warnings)) {
            // Collections.emptyList is immutable, so adding to the list returned when no warnings
            // were set throws UnsupportedOperationException.
            warnings = Collections.emptyList();
        }

        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public List<T> getData() {
        if (Objects.isNull(data)) {
            // As with warnings, a missing data list becomes an immutable empty list.
            data = Collections.emptyList();
        }

        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public String getMountedDatabase() {
        return mountedDatabase;
    }

    public void setMountedDatabase(String mountedDatabase) {
        this.mountedDatabase = mountedDatabase;
    }

    public boolean isSuccess() {
        return 0 == getCode();
    }

    @Override
    public String toString() {
        // This reads the fields directly, so unlike the getters it sets no defaults. A null code
        // prints as 0, and null warnings or data are left out. Only list sizes are shown, not
        // their contents.
        StringBuilder result = new StringBuilder();
        result.append("ScriptResponseData{");

        result.append("code=").append(code == null ? 0 : code);
        result.append(", message='").append(message).append('\'');
        if (warnings != null) {
            result.append(", warnings=").append(warnings.size());
        }
        if (data != null) {
            result.append(", data=").append(data.size());
        }

        result.append('}');
        return result.toString();
    }
}
