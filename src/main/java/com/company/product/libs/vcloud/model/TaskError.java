/*
 * Plain holder for an error message with its major and minor codes, all as text. It has no logic
 * of its own, and any field can be null until set.
 */
package com.company.product.libs.vcloud.model;

/** The error a Cloud Director call or task reports */
public class TaskError {

    private String message;

    private String majorErrorCode;

    private String minorErrorCode;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMajorErrorCode() {
        return majorErrorCode;
    }

    public void setMajorErrorCode(String majorErrorCode) {
        this.majorErrorCode = majorErrorCode;
    }

    public String getMinorErrorCode() {
        return minorErrorCode;
    }

    public void setMinorErrorCode(String minorErrorCode) {
        this.minorErrorCode = minorErrorCode;
    }
}
