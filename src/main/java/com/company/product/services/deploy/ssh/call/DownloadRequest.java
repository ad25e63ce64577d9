package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Read a file of the SSH host (into a local target file, a stream or as text).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class DownloadRequest {

    private Connection connection;
    private String remotePath;
    private File targetFile;
}
