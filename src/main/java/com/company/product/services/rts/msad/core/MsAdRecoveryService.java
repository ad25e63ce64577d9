/*
 * Runs Active Directory item recovery on a Windows agent by turning each call into one or more
 * script requests, uploading the PowerShell and batch resources they need, executing them and
 * checking the response code. Listing domains mounts the backed-up database, and the completion
 * hook records the mounted database path in the shared AgentSessionContext. Unmounting later reads
 * that path back from the context. Item recovery and search go through the same upload-and-execute
 * path, while recovery of the database file itself uses the generic file recovery script. Script
 * error codes become localized messages, and list calls tolerate the mount-related codes.
 */
package com.company.product.services.rts.msad.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.file.recovery.RecoveryScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdGetDomainScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdInstanceRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.call.MsAdItemSearchRequest;
import com.company.product.services.rts.msad.core.call.MsAdRecoveryScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdScriptRequest;
import com.company.product.services.rts.msad.core.call.MsAdSearchScriptRequest;
import com.company.product.services.rts.msad.core.dto.MsadRecoveryUploadList;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.Utils;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Service which handles recovery operations for MS AD items.
 */
@Component
@Scope("prototype")
public class MsAdRecoveryService extends AbstractRecoveryService {

	/**
	 * Compared case-insensitively by isAdDatabaseFile, so both ntds.dit and NTDS.DIT count as
	 * database files.
	 */
	private static final String DIT_EXT = "dit"; // msad db file extension
	/**
	 * System path that the batch launchers are uploaded to; the other resources are uploaded
	 * without one.
	 */
	private static final String WINDOWS_AGENT_PATH = "c:\\example_rts\\"; // windows agent temp directory.
	private static final String TO_ORIGINAL = "ToOriginal";
	private static final String EXPORT_TO = "ExportTo";
	private static final String SEARCH = "Search";

	private static final String GET_DOMAIN = "GetDomain";
	private static final String UNMOUNT_AD = "UnmountAD";

	static final String MOUNTED_DATABASE_KEY = "mountedDatabase";

	private static final String STOP_AD_JSON = "stop_ad.json";
	private static final String START_AD_JSON = "start_ad.json";

	/**
	 * Mount port sent to every script when the session context carries no port of its own.
	 */
	private static final int DEFAULT_PORT = 5000;

	/**
	 * script error codes tolerated by list requests
	 */
	private static final int CANNOT_MOUNT_CODE = 4;
	private static final int CANNOT_UNMOUNT_CODE = 5;
	private static final int OBJECT_NOT_FOUND_CODE = 6;
	private static final int AD_MODULE_MISSING_CODE = 13;

	/**
	 * upload recovery utilities for Windows agent
	 */
	private void getMsAdServiceScriptList(final ExecuteRequest executeRequest){
		// Every MS AD call except database file recovery uploads this same set: two modules, the
		// recovery service script and its batch launcher.
		executeRequest.addUploadResource(MsadRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
				.addUploadResource(MsadRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
				.addUploadResource(MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_PS1.getUploadResource())
				.addUploadResource(MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_BAT.getUploadResource().setSystemPath(WINDOWS_AGENT_PATH));
	}

	/**
	 * Gets Active Directory domain list from MS AD database
	 *
	 * @param context Agent session context.
	 * @param mssqlDatabaseFilePath MS AD database file path.
	 * @throws MsAdRecoveryServiceException
	 */
	public ScriptResponse listADDomains(final AgentSessionContext context, final String mssqlDatabaseFilePath) throws MsAdRecoveryServiceException {
		// Only the last path segment is logged, as returned by getItemId.
		getAlerter().l7info("services.rts.msad.listaddomains.request", new Object[]{getItemId(mssqlDatabaseFilePath)});

		//check if script running
		checkRunningScript(context);
		// checkRunningScript is called before the try, so anything it throws is not wrapped by the
		// handlers below.
		try {
		final ExecuteRequest executeRequest = new ExecuteRequest()
				.addScriptRequest(generateGetDomainRequest(context, mssqlDatabaseFilePath))
				.setContext(context)
				.setKeepScripts(true);

		// Resources have to be added before execution because uploadAndExecuteScriptsWindows sends
		// whatever the request holds at that moment.
		getMsAdServiceScriptList(executeRequest);
		// For a GetDomain request, onScriptCompleted stores the mounted database path in the
		// context as part of this run.
		final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);
		getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
		// The list variant returns normally for the mount, unmount, object-not-found and
		// missing-module codes, so the caller gets a response that may hold one of those codes.
		checkListScriptResponse(context, scriptResponse);
		return scriptResponse;
		} catch (final FileRecoveryServiceException e) {
			getAlerter().error(e);
			// Checked recovery errors are rethrown with only their description text, while any
			// other throwable is wrapped whole as the cause.
			throw new MsAdRecoveryServiceException(Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);
			throw new MsAdRecoveryServiceException(t);
		}
	}

	/**
	 * Unlike generateScriptRequest, the path is converted for the agent through
	 * RtsUtils.convertPath instead of being cut down to its last segment, and the disk mapping and
	 * mounted partitions are sent along with it.
	 */
	private MsAdGetDomainScriptRequest generateGetDomainRequest(final AgentSessionContext context, final String mssqlDatabaseFilePath) {
		return new MsAdGetDomainScriptRequest()
				.setMethod(GET_DOMAIN)
				.setMapping(getDisks(context))
				.setMounted(getPartitions(context))
				.setPath(RtsUtils.convertPath(context, mssqlDatabaseFilePath))
				.setMountPort(getMountPort(context))
				.setDebug(true)
				.setLogFile("script.log")
				.setScriptName("request.json");
		}

	/**
	 * Mounting works by listing domains, which leaves the database mounted, and then surfacing any
	 * tolerated error that listADDomains let through.
	 */
	public void mountAD(final AgentSessionContext agentSessionContext, final String common) throws MsAdRecoveryServiceException {
		final ScriptResponse scriptResponse = listADDomains(agentSessionContext, common);
		// Only tolerated codes are turned into an exception here, so messageKeyForCode always
		// finds a key; other failures have already been thrown by checkListScriptResponse.
		final ScriptResponseData<Object> data = scriptResponse.getResult(Object.class);
		// list requests tolerate mount errors, so they are reported here
		if(! data.isSuccess() && isToleratedByListRequest(data.getCode())){
			// For example, code 4 (CANNOT_MOUNT_CODE) resolves to the message key
			// services.rts.msad.error6.
			throw new MsAdRecoveryServiceException(Lang.get(messageKeyForCode(data.getCode()), new Object[]{}));
		}
	}

	/**
	 * Gets list the children of an item from AD database
	 *
	 * @param context Agent session context
	 * @param mssqlAdDatabasePath AD database path.
	 * @throws MsAdRecoveryServiceException
	 */
	public ScriptResponse listADItems(final AgentSessionContext context, final String mssqlAdDatabasePath) throws MsAdRecoveryServiceException {

		getAlerter().l7info("services.rts.msad.listadlist.request", new Object[]{getItemId(mssqlAdDatabasePath)});

		//check if script running
		checkRunningScript(context);
		try {
			final ExecuteRequest executeRequest = new ExecuteRequest()
					.addScriptRequest(generateScriptRequest(context, "GetChilds", mssqlAdDatabasePath))
					.setContext(context)
					.setKeepScripts(true);

			// The request path is cut down to its last segment by generateScriptRequest, so the
			// script receives an item id and not the full path.
			getMsAdServiceScriptList(executeRequest);
			final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);

			getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
			// A missing child object (code 6) or an unmountable database does not fail the
			// listing, because the list variant of the check is used.
			checkListScriptResponse(context, scriptResponse);
			return scriptResponse;
		} catch (final FileRecoveryServiceException e) {
			getAlerter().error(e);
			throw new MsAdRecoveryServiceException(Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);
			throw new MsAdRecoveryServiceException(t);
		}
	}

	/**
	 * Get objects properties.
	 *
	 * @throws MsAdRecoveryServiceException
	 */
	public ScriptResponse getObjectProperties(final AgentSessionContext context, final String path) throws MsAdRecoveryServiceException {
		getAlerter().l7info("services.rts.msad.getproperties.request", new Object[]{getItemId(path)});

		//check if script running
		checkRunningScript(context);
		try {
			final ExecuteRequest executeRequest = new ExecuteRequest()
					.addScriptRequest(generateScriptRequest(context, "GetProperties", path))
					.setContext(context)
					.setKeepScripts(true);

			getMsAdServiceScriptList(executeRequest);
			final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);
			getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
			// Property lookups use the strict check, so the tolerated codes raise an error here as
			// well.
			checkScriptResponse(context, scriptResponse);
			return scriptResponse;
		} catch (final FileRecoveryServiceException e) {
			getAlerter().error(e);
			throw new MsAdRecoveryServiceException(Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);
			throw new MsAdRecoveryServiceException(t);
		}
	}

	/**
	 * Un-mount AD
	 *
	 * @throws MsAdRecoveryServiceException
	 */
	public void unmountAD(final AgentSessionContext context) throws MsAdRecoveryServiceException {
		// Unmounting depends on a path that an earlier GetDomain run stored in the context through
		// onScriptCompleted.
		getAlerter().l7info("services.rts.msad.unmount.request", new Object[]{});

		//check if script running
		checkRunningScript(context);
		try {
			// hasText is false for null as well as blank, so the script gets an empty path when no
			// database was recorded.
			final String databasePath = context.getMsAdDatabasePath();

			// This request does not call setKeepScripts(true), unlike the list, properties and
			// search requests.
			final ExecuteRequest executeRequest = new ExecuteRequest()
					.addScriptRequest(generateScriptRequest(context, UNMOUNT_AD)
							.setPath(StringUtils.hasText(databasePath) ? databasePath : ""))
					.setContext(context);

			getMsAdServiceScriptList(executeRequest);
			final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);
			getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
			checkScriptResponse(context, scriptResponse);
		} catch (final FileRecoveryServiceException e) {
			getAlerter().error(e);
			throw new MsAdRecoveryServiceException(Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);
			throw new MsAdRecoveryServiceException(t);
		}
	}

	/**
	 * Passing a null item id makes the request carry an empty path; the unmount call then sets its
	 * own path afterwards.
	 */
	private MsAdScriptRequest generateScriptRequest(final AgentSessionContext context, final String method) {
		return generateScriptRequest(context, method , null);
	}

	/**
	 * A non-null item id is reduced to its last slash-separated segment; for example
	 * "/Domain/Users/jdoe" becomes "jdoe".
	 */
	private MsAdScriptRequest generateScriptRequest(final AgentSessionContext context, final String method, final String itemId) {
		return new MsAdScriptRequest()
				.setMethod(method)
				.setPath( itemId == null ? "" : getItemId(itemId))
				.setMountPort(getMountPort(context))
				.setDebug(true)
				.setLogFile("script.log")
				.setScriptName("request.json");
		}

	/**
	 * Completion hook from the base class; any error inside it is only logged, so a failure here
	 * never changes the outcome of the script run.
	 */
	@Override
	protected void onScriptCompleted(final ExecuteRequest executeRequest, final ScriptResponse scriptResponse) {
		try {
			// Only runs that contain a GetDomain request update the context, so later list or
			// recovery runs keep the stored path.
			if(! isGetDomainRequest(executeRequest)){
				return;
			}

			final ScriptResponseData<Object> data = scriptResponse.getResult(Object.class);
			// A null result or a blank mounted database leaves any path stored earlier in place.
			final String mountedDatabase = Objects.isNull(data) ? null : data.getMountedDatabase();
			if(StringUtils.hasText(mountedDatabase)){
				executeRequest.getContext().setMsAdDatabasePath(mountedDatabase);
			}
		} catch (Throwable t) {
			getAlerter().error(t);
		}
	}

	/**
	 * True when any script request in the run that is an MsAdScriptRequest has the GetDomain
	 * method.
	 */
	private static boolean isGetDomainRequest(final ExecuteRequest executeRequest) {
		return executeRequest.getRequestList().stream()
				.filter(MsAdScriptRequest.class::isInstance).map(MsAdScriptRequest.class::cast)
				.anyMatch(gdsr -> GET_DOMAIN.equals(gdsr.getMethod()));
	}
	/**
	 * Recovers ms ad items.
	 */
	public MsAdItemRecoveryResponse recover(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) {
		// Result handling never throws: every failure is logged and turned into a response built
		// with true and a message.
		ScriptResponse scriptResponse;
		MsAdItemRecoveryResponse response = null;

		try {
			// ORIGINAL, CUSTOM and EXPORT all go through recoverToLocation; any other type throws
			// FeatureNotSupportedException, which the Throwable handler below catches.
			switch (recoveryRequest.getRecoveryType()) {
				case ORIGINAL:
				case CUSTOM:
				case EXPORT:
					scriptResponse = recoverToLocation(context, recoveryRequest);
					checkScriptResponse(context, scriptResponse);
					// The recovered user data is parsed only when passwords are to be changed;
					// otherwise response stays null and an empty response is returned.
					if(recoveryRequest.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE){
						response = new MsAdItemRecoveryResponse();
						response.setRecoveryResult(scriptResponse.getResult(MsAdUserInfo.class).getData());
					}
					break;
				default:
					// This exception is caught by the generic handler, and unless its cause is a
					// JsonMappingException the caller gets a response with a null message.
					throw new FeatureNotSupportedException("not supported recovery type " + recoveryRequest.getRecoveryType());
			}

		} catch (final MsAdRecoveryServiceException | FileRecoveryServiceException e) {
			getAlerter().error(e);
			// Recovery errors, including failures rethrown by checkScriptResponse, keep their
			// description as the response message.
			response = new MsAdItemRecoveryResponse(true, Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);

			// A JSON mapping failure as the cause, such as a script result that does not fit
			// MsAdUserInfo, gets a general result-error message.
			if(t.getCause() instanceof JsonMappingException){
				response = new MsAdItemRecoveryResponse(true, Lang.get("services.rts.result.error"));
			} else {
				response = new MsAdItemRecoveryResponse(true, null);
			}
		}
		// With the CHANGE password mode off and no error, the caller still receives a non-null,
		// default-constructed response.
		return response == null ? new MsAdItemRecoveryResponse() : response;
	}

	/**
	 * Database file recovery and AD item recovery use different scripts and resource sets; the
	 * request's own isDitRecovery flag picks between them.
	 */
	private ScriptResponse recoverToLocation(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) throws MsAdRecoveryServiceException {

		return !recoveryRequest.isDitRecovery() ? recoverMsAdItem(context, recoveryRequest)
				: recoverDit(context, recoveryRequest);
	}

	/**
	 * Recovers the AD database file, optionally stopping and starting the AD instance around it.
	 * */
	private ScriptResponse recoverDit(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) throws MsAdRecoveryServiceException {
		getAlerter().l7info("services.rts.file.recovery.request", new Object[]{recoveryRequest});

		try {
			final ExecuteRequest executeRequest = new ExecuteRequest()
					.setContext(context);

			// This changes the caller's request object: EXPORT becomes CUSTOM, so
			// generateFileRecoveryRequest only ever sees ORIGINAL or CUSTOM from this path.
			if(recoveryRequest.getRecoveryType() != MsAdItemRecoveryRequest.RECOVERY_TYPE.ORIGINAL){
				recoveryRequest.setRecoveryType(MsAdItemRecoveryRequest.RECOVERY_TYPE.CUSTOM);
			}

			// Database file recovery uses the generic file recovery script, not the MS AD recovery
			// service script, and gets its own resource list.
			executeRequest.addScriptRequest(generateFileRecoveryRequest(context, recoveryRequest))
					.addUploadResource(MsadRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
					.addUploadResource(MsadRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
					.addUploadResource(MsadRecoveryUploadList.FILE_RECOVERY_SERVICE_PS1.getUploadResource());

			// When the AD instance is to be stopped, StopInstance and StartInstance requests are
			// added after the file request, each with its own script file name, and the DIT batch
			// launcher replaces the plain file recovery launcher.
			if(recoveryRequest.isStopADInstance()){
				executeRequest.addScriptRequest(new MsAdInstanceRequest()
								.setDebug(true)
								.setLogFile("script.log")
								.setMethod("StopInstance")
								.setScriptName(STOP_AD_JSON)
						).addScriptRequest(new MsAdInstanceRequest()
								.setDebug(true)
								.setLogFile("script.log")
								.setMethod("StartInstance")
								.setScriptName(START_AD_JSON)
						).addUploadResource(MsadRecoveryUploadList.MSAD_RECOVERY_SERVICE_PS1.getUploadResource())
						.addUploadResource(MsadRecoveryUploadList.MSAD_DIT_RECOVERY_BAT.getUploadResource().setSystemPath(WINDOWS_AGENT_PATH));
			}
			else {
				// Without stopping the instance, only the generic file recovery launcher is
				// uploaded.
				executeRequest.addUploadResource(MsadRecoveryUploadList.FILE_RECOVERY_SERVICE_BAT.getUploadResource().setSystemPath(WINDOWS_AGENT_PATH));
			}

			// The response is returned unchecked here; recover runs checkScriptResponse on it
			// afterwards.
			return uploadAndExecuteScriptsWindows(executeRequest);
		} catch (final Throwable e){
			getAlerter().error(e);
			throw new MsAdRecoveryServiceException(e);
		}
	}

	/**
	 * Builds the generic file recovery request; the file paths are converted for the agent through
	 * getFiles, unlike AD items, which are sent as given.
	 */
	private RecoveryScriptRequest generateFileRecoveryRequest(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) {
		final RecoveryScriptRequest recoveryScriptRequest = new RecoveryScriptRequest();
		recoveryScriptRequest.setRecoveryType(recoveryRequest.getRecoveryType().name())
				.setOverwriteBehaviour(recoveryRequest.getOverwriteBehaviour().name())
				.setFiles(getFiles(context, recoveryRequest))
				.setDebug(true)
				.setLogFile("script.log");

		// ORIGINAL needs the disk mapping and mounted partitions to find the original location,
		// while CUSTOM sends an explicit location and path.
		switch (recoveryRequest.getRecoveryType()) {
			case ORIGINAL:
				recoveryScriptRequest.setMapping(getDisks(context)).setMounted(getPartitions(context));
				break;
			case CUSTOM:
				recoveryScriptRequest.setLocation(recoveryRequest.getLocation().name())
						.setPath(recoveryRequest.getPath());
				// Credentials are attached only for a CIFS target.
				if(recoveryRequest.getLocation() == MsAdItemRecoveryRequest.LOCATION.CIFS){
					recoveryScriptRequest.setCredentials(getCredential(recoveryRequest.getCredentialDto()));
				}

				break;
			default:
				break;
		}
		recoveryScriptRequest.setScriptName("request.json");

		return recoveryScriptRequest;
	}

	/**
	 * Each requested item path is converted with RtsUtils.convertPath against the session context,
	 * keeping the order and any duplicates.
	 */
	private List<String> getFiles(final AgentSessionContext agentSessionContext, final MsAdItemRecoveryRequest recoveryRequest){
		return recoveryRequest.getItems().stream()
				.map(n -> RtsUtils.convertPath(agentSessionContext, n))
				.collect(Collectors.toList());

	}

	/**
	 * Recovers AD objects through the MS AD recovery service script; the response is not checked
	 * here, since recover does that.
	 */
	private ScriptResponse recoverMsAdItem(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) throws MsAdRecoveryServiceException {

		getAlerter().l7info("services.rts.msad.recovery.request", new Object[]{recoveryRequest});

		//check if script running
		checkRunningScript(context);
		try {
			final ExecuteRequest executeRequest = new ExecuteRequest()
					.addScriptRequest(generateMsAdRecoveryScriptRequest(context, recoveryRequest))
					.setContext(context);

			getMsAdServiceScriptList(executeRequest);
			final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);
			getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
			// The request keeps no scripts, like unmountAD and unlike the list and search calls.
			return scriptResponse;
		} catch (final FileRecoveryServiceException e) {
			getAlerter().error(e);
			throw new MsAdRecoveryServiceException(Utils.getDescription(e));
		} catch (final Throwable t){
			getAlerter().error(t);
			throw new MsAdRecoveryServiceException(t);
		}

	}

	/**
	 * Item ids are passed to the script unchanged, and the recovery type picks the script method.
	 */
	private MsAdRecoveryScriptRequest generateMsAdRecoveryScriptRequest(final AgentSessionContext context, final MsAdItemRecoveryRequest recoveryRequest) {
		final MsAdRecoveryScriptRequest recoveryScriptRequest = new MsAdRecoveryScriptRequest()
				.setDebug(true)
				.setMountPort(getMountPort(context))
				.setLogFile("script.log")
				.setOverwriteBehaviour(recoveryRequest.getOverwriteBehaviour().name())
				.setUserPassword(recoveryRequest.getUserPassword().name())
				.setItems(recoveryRequest.getItems());

		// ORIGINAL maps to ToOriginal, while both CUSTOM and EXPORT map to ExportTo with a
		// location and target path; credentials are added only for CIFS.
		switch (recoveryRequest.getRecoveryType()) {
			case ORIGINAL:
				recoveryScriptRequest.setMethod(TO_ORIGINAL);
				break;
			case CUSTOM:
			case EXPORT:
				recoveryScriptRequest.setMethod(EXPORT_TO)
						.setLocation(recoveryRequest.getLocation().name())
						.setTargetPath(recoveryRequest.getPath());
				if(recoveryRequest.getLocation() == MsAdItemRecoveryRequest.LOCATION.CIFS){
					recoveryScriptRequest.setCredentials(getCredential(recoveryRequest.getCredentialDto()));
				}

				break;
			default:
				break;
		}
		recoveryScriptRequest.setScriptName("request.json");

		return recoveryScriptRequest;
	}

	/**
	 * checks if restart is required
	 */
	public static boolean isRecoveryOperationRestart(final MsAdItemRecoveryRequest msAdItemRecoveryRequest) {
		// A null or empty database path yields false, and any non-empty path yields true.
		return !StringUtils.isEmpty(msAdItemRecoveryRequest.getDatabasePath());
	}

	/**
	 * The extension is taken after the last dot, so "C:/ad/ntds.dit" is a database file and a name
	 * with no extension is not.
	 */
	private static boolean isAdDatabaseFile(final String itemPath) {
		return FilenameUtils.getExtension(itemPath).equalsIgnoreCase(DIT_EXT);
	}

	/**
	 * A bare file name with no directory part is kept as it is; otherwise the directory is
	 * returned without a trailing separator, so "C:/ad/ntds.dit" becomes "C:/ad".
	 */
	private List<String> getAdDatabaseDirectoryPaths(final List<String> AdDatabasePaths){
		return AdDatabasePaths.stream()
				.map(p -> FilenameUtils.getPath(p).isEmpty() ? p : FilenameUtils.getFullPathNoEndSeparator(p))
				.collect(Collectors.toList());
	}

	/**
	 * Database files are converted to filesystem paths with the resolver, while every other item
	 * is cut down to its last path segment.
	 */
	private static String convertADPath(final FilesystemObjectNameResolver filesystemObjectNameResolver,
											   final String itemPath){

		if(isAdDatabaseFile(itemPath)){
			return RtsUtils.convertPath(itemPath, filesystemObjectNameResolver, true);
		}
		else{
			return getItemId(itemPath);
		}
	}

	/**
	 * Needs a virtual mount session context on the agent context to get the resolver.
	 */
	public static List<String> convertADPathList(final AgentSessionContext agentSessionContext, final MsAdItemRecoveryRequest recoveryRequest){
		final FilesystemObjectNameResolver filesystemObjectNameResolver = agentSessionContext.getVirtualMountSessionContext().getResolver();

		// distinct runs after conversion, so two items that reduce to the same id or path appear
		// only once, in first-seen order.
		return recoveryRequest.getItems().stream()
				.map(p -> convertADPath(filesystemObjectNameResolver, p))
				.distinct().collect(Collectors.toList());

	}

	/**
	 * splits path and returns the last segment as item id.
	 */
	private static String getItemId(final String path) {
		// The path must not be null. A trailing slash is harmless because split drops trailing
		// empty segments, so "a/b/" gives "b", and "" gives "".
		final String[] pathArray = path.trim().split("/");
		// Surrounding spaces are trimmed from both the whole path and the segment; " a/ b "
		// becomes "b".
		return pathArray[pathArray.length-1].trim();
	}

	/**
	 * The inherited single-check entry point uses the strict mode, in which tolerated codes also
	 * fail.
	 */
	@Override
	protected void checkScriptResponse(final AgentSessionContext context, final ScriptResponse scriptResponse) throws FileRecoveryServiceException {
		checkScriptResponse(context, scriptResponse, false);
	}

	/**
	 * List calls pass true so that the mount, unmount, not-found and missing-module codes do not
	 * raise an exception.
	 */
	private void checkListScriptResponse(final AgentSessionContext context, final ScriptResponse scriptResponse) throws FileRecoveryServiceException {
		checkScriptResponse(context, scriptResponse, true);
	}

	/**
	 * Tries to create meaning message from error code.
	 * @param listRequest whether errors tolerated by list requests are ignored
	 * @throws FileRecoveryServiceException
	 */
	private void checkScriptResponse(final AgentSessionContext context, final ScriptResponse scriptResponse, final boolean listRequest) throws FileRecoveryServiceException {
		int n;
		StringBuilder builder;
		String errorMessage = null;
		// The base class check runs first, and the MS AD code mapping only applies once it has
		// passed.
		super.checkScriptResponse(context, scriptResponse);

		// Success returns at once, whatever the mode.
		final ScriptResponseData<Object> data = scriptResponse.getResult(Object.class);

		if(data.isSuccess()) {
			return;
		}

		// Tolerated codes return in list mode and otherwise throw their own localized message from
		// messageKeyForCode.
		if(isToleratedByListRequest(data.getCode())){
			if(listRequest) {
				return;
			}

			throw new FileRecoveryServiceException(Lang.get(messageKeyForCode(data.getCode()), new Object[]{}));
		}

		// Codes 1, 2, 3 and 12 have fixed messages; any other code throws straight away with the
		// script's own message as the argument.
		switch (data.getCode()) {
			case 1:
				errorMessage = Lang.get("services.rts.msad.error4");
				break;
			case 2:
				errorMessage = Lang.get("services.rts.msad.error3");
				break;

			case 3:
				errorMessage = Lang.get("services.rts.msad.error2");
				break;
			case 12:
				errorMessage = Lang.get("services.rts.msad.error1");
				break;
			default:
				throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error.argument", data.getMessage()));
		}

		// Warnings take precedence over the code's message: each one is logged, and the exception
		// text is all warnings joined by newlines.
		if(data.getWarnings() != null && data.getWarnings().size() > 0) {
			builder = new StringBuilder();
			n = 0;
			for(final String msg : data.getWarnings()){
				getAlerter().error(msg);
				// The separator is added only before the second and later warnings, so ["a","b"]
				// gives "a\nb" with no leading newline.
				builder.append(n++ > 0 ? '\n' : "").append(msg);
			}
			throw new FileRecoveryServiceException(builder.toString());
		} else {
			throw new FileRecoveryServiceException(errorMessage);
		}
	}

	/**
	 * Codes 4, 5, 6 and 13 form the tolerated set, and messageKeyForCode has a key for each of
	 * them.
	 */
	static boolean isToleratedByListRequest(final int code) {
		return code == CANNOT_MOUNT_CODE || code == CANNOT_UNMOUNT_CODE || code == OBJECT_NOT_FOUND_CODE || code == AD_MODULE_MISSING_CODE;
	}

	/**
	 * Maps each tolerated code to its localized message key.
	 */
	static String messageKeyForCode(final int code) {
		switch (code) {
			case CANNOT_MOUNT_CODE: return "services.rts.msad.error6";
			case  CANNOT_UNMOUNT_CODE: return "services.rts.msad.error7";
			case OBJECT_NOT_FOUND_CODE: return "services.rts.msad.error8";
			case AD_MODULE_MISSING_CODE: return "services.rts.msad.error5";
		}

		// Any code outside the tolerated set gets null, so callers must check
		// isToleratedByListRequest first, as both callers in this class do.
		return null;
	}

	/**
	 * Runs a filtered search below a path, using the strict check so that tolerated codes fail as
	 * well.
	 */
	public ScriptResponse search(final AgentSessionContext context, final MsAdItemSearchRequest searchRequest) throws MsAdRecoveryServiceException {
        // The log uses the same message key as getObjectProperties, with the last segment of the
        // search path.
        getAlerter().l7info("services.rts.msad.getproperties.request", new Object[]{getItemId(searchRequest.getPath())});

        //check if script running
        checkRunningScript(context);
        try {
            final ExecuteRequest executeRequest = new ExecuteRequest()
                    .addScriptRequest(generateSearchScriptRequest(context, searchRequest))
                    .setContext(context)
                    .setKeepScripts(true);

            getMsAdServiceScriptList(executeRequest);
            final ScriptResponse scriptResponse = uploadAndExecuteScriptsWindows(executeRequest);
            getAlerter().l7info("services.rts.msad.request.result", new Object[]{scriptResponse});
            checkScriptResponse(context, scriptResponse);
            return scriptResponse;
        } catch (final FileRecoveryServiceException e) {
            getAlerter().error(e);
            throw new MsAdRecoveryServiceException(Utils.getDescription(e));
        } catch (final Throwable t){
            getAlerter().error(t);
            throw new MsAdRecoveryServiceException(t);
        }
    }

    /**
     * The filter must not be null; its criteria map supplies the search conditions.
     */
    private MsAdSearchScriptRequest generateSearchScriptRequest(final AgentSessionContext context, final MsAdItemSearchRequest request) {
	    final Map<String, List<DataFilterCriterion>> filterMap = request.getFilter().getCriteria();

	    final MsAdSearchScriptRequest scriptRequest = new MsAdSearchScriptRequest()
                .setDebug(true)
                .setMountPort(getMountPort(context))
                .setLogFile("script.log")
				.setPath(getItemId(request.getPath()))
                .setMethod(SEARCH);

	    // Criteria from every map key are flattened into one filter list and the keys are dropped;
	    // an empty map adds no filters.
	    for(final Map.Entry<String, List<DataFilterCriterion>> entry : filterMap.entrySet()){
	        for(final DataFilterCriterion prop : entry.getValue()){
                scriptRequest.addFilter(prop);
            }
        }

        scriptRequest.setScriptName("request.json");

        return scriptRequest;
    }

	/**
	 * The port is boxed, so a null value falls back to DEFAULT_PORT, and any other value is
	 * unboxed and used as given.
	 */
	private int getMountPort(final AgentSessionContext context) {
		return Objects.isNull(context.getPort()) ? DEFAULT_PORT : context.getPort();
	}
}
