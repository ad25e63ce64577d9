package com.company.product.api.plugin.features.virtualmount;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;

/**
 * A session on a backup whose disks are mounted on a transporter: its disks, partitions, files and
 * application databases.
 */
public interface VirtualMountSession extends Session<Request, VirtualMountOpenResult, ListRequest, VirtualMountListResult,
		VirtualMountSearchRequest, SearchResult, DownloadRequest> {
}
