package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An item-restore session on a savepoint: open it, list and search its items, download them, close it.
 *
 * @param <On> open request
 * @param <Or> open result
 * @param <Lq> list request
 * @param <Lr> list result
 * @param <Sq> search request
 * @param <Sr> search result
 * @param <D> download request
 */
public interface Session<On extends Request, Or extends Result, Lq extends Request, Lr extends Result,
		Sq extends Request, Sr extends Result, D extends DownloadRequest> {

	Or open(On request) throws GenericException;

	Lr list(Lq request) throws GenericException;

	Sr search(Sq request) throws GenericException;

	void download(D request) throws GenericException;

	void close();
}
