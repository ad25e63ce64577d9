package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.PackageOptions;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Install (or update) a package on a host: where, what kind of target, the installer options, and the folders the
 * installer goes to. force reinstalls an installed package; update says one is installed.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class DeployPackageRequest {

    private EndpointInfo endpointInfo;
    private PackageDeploymentService.TARGET target;
    private ProgressListener progressListener;
    private boolean force;
    private boolean update;
    private PackageOptions<?> options;
    private String targetFolder;
    private String tempFolder;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
}
