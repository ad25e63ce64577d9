package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Generates the content of a created support bundle (the zip in the support-data folder). Dates
 * bound the collected logs when the bundle collects a time range; timezoneId is the client's zone
 * for them.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GenerateSupportBundleRequest extends AbstractRequest {

    private SupportBundle supportBundle;
    private boolean fromUI;
    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;
    private File attachment;
    private String attachmentName;
}
