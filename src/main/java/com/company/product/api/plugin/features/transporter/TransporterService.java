package com.company.product.api.plugin.features.transporter;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.call.*;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.List;

/**
 * Commands a transporter runs for the product.
 */
public interface TransporterService {

	/**
	 * Asks the transporter for its identity, version and certificate; a transporter that cannot be reached is
	 * answered with the connection error, a failure of the call itself is thrown.
	 */
	ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException;

	/**
	 * Runs a program on the transporter (or, through it, on a guest) and streams its output to the request's stream.
	 */
	ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException;

	void uploadFile(UploadFileRequest request) throws GenericException;

	CollectFileLevelInfoResponse collectFileLevelInfo(CollectFileLevelInfoRequest request) throws GenericException;

	/**
	 * Copies recovered files from the transporter to the agent in the target machine.
	 */
	void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException;

	/**
	 * Indexes the files of the volumes of the tasks on the host and reports them to the listener, volume by volume.
	 */
	void executeFileIndexingCommand(TransporterHostInfo host, List<FileIndexingTask> tasks, FileIndexingProgressListener listener,
			StopCheckCallback stopCheckCallback) throws GenericException;
}
