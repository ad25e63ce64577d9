package com.company.product.api.services.recovery.data;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The scripts (resource paths) one application recovery call runs on the server: the 64-bit batch
 * launcher and the PowerShell script it starts.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ScriptGroup {

    private String x64BatFileName;
    private String ps1FileName;
}
