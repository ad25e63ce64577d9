package com.company.product.api.plugin.features.olr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An object-level recovery session on an application database (Exchange, Active Directory, SQL Server,
 * Microsoft 365) found in a backup.
 */
public interface OlrSession extends Session<OlrOpenRequest, OlrOpenResult, ListRequest, OlrListResult, OlrSearchRequest, OlrSearchResult, OlrDownloadRequest> {

	/**
	 * Reads the details of one item.
	 */
	OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest request) throws GenericException;
}
