package com.company.product.api.plugin.features.flr;

import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A file-level recovery session on a machine backup: its disks and files, and the application databases
 * found on them.
 */
public interface FlrSession extends Session<FlrOpenRequest, FlrOpenResult, ListRequest, Result, SearchRequest, SearchResult, DownloadRequest> {

	/**
	 * Opens a session on an application database found in this session.
	 */
	OlrSession createOlrSession(FlrOpenApplicationSessionRequest request) throws GenericException;
}
