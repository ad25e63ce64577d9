package com.company.product.api.plugin.features.filelevel.model;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A file-level session on a physical machine or file share backup, which recovers to shares.
 */
public interface FileLevelFlrSession extends FlrSession {

	void recover(SessionRecoveryRequest request) throws GenericException;
}
