package com.company.product.services.branding.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Size in bytes and pixel dimensions of a branding image.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ImageAttribute {

    private long size;
    private int height;
    private int width;
}
