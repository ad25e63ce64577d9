package com.company.product.api.services.branding.dto;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A branding image session: the web path and attributes of the image in each of the five
 * buckets, whether an image is being processed, and the last processing error.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ImageSessionStateDto {

    private String[] imagePath;
    private ImageAttributeDto[] imageAttributeDto;
    private DateTime updated;
    private String lastError;
    private SESSION_STATE state;

    public enum SESSION_STATE {
        INITIAL,
        PROCESSING_IMAGE
    }
}
