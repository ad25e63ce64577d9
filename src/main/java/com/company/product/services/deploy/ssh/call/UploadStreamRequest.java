package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Write a stream to a file in a folder of the SSH host.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class UploadStreamRequest {

    private Connection connection;
    private InputStream stream;
    private String uploadPath;
    private String fileName;
}
