package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Copy a local file into a folder of the SSH host (same file name).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class UploadRequest {

    private Connection connection;
    private File sourceFile;
    private String uploadPath;
}
