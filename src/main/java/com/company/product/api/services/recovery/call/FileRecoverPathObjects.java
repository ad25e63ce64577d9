package com.company.product.api.services.recovery.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An item chosen for recovery with its kind, as the console lists it: {@code type} 3 is a folder,
 * any other value a file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class FileRecoverPathObjects {

    public static final int TYPE_FOLDER = 3;

    private String path;
    private Integer type;
}
