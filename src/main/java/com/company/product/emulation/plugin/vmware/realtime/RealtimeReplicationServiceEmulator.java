/*
 * Emulates the real-time replication endpoints in memory. All instances share one static map of
 * component states keyed by "host:port", so two emulators built for the same host and port see the
 * same sessions, journals, disks and log. sendRequest logs each request and then dispatches on its
 * class. The journal methods create a replica's journal on first use, holding one open extent.
 * Saving a reference point closes that extent and appends a new open one, and from then on each
 * extent with a reference id counts as a recovery point.
 */
package com.company.product.emulation.plugin.vmware.realtime;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.*;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.tomcat.SelfSignedCertificateGenerator;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * In-memory real-time replication component (IO filter daemon of an ESXi host, port 33088, or journal service
 * of a transporter, port 33089). Each component, named by host and port, keeps its replication sessions
 * (created by their configuration, ended by stopping data capture), the journals of replica machines with
 * their extents and reference points, the journal disks attached to each replica, and a log of the requests
 * it handled. The state lives as long as the server process.
 */
public class RealtimeReplicationServiceEmulator implements RealtimeReplicationService {

	/**
	 * Size of the captured data an extent holds.
	 */
	static final long EXTENT_SIZE = 64L * 1024 * 1024;

	/**
	 * Shared by every instance and keyed by "host:port", or by "default" when the emulator was
	 * built without a request. Entries are created lazily through computeIfAbsent, and no code
	 * here removes one.
	 */
	private static final Map<String, Component> COMPONENTS = new ConcurrentHashMap<>();

	private final LogService ls;
	private final String key;
	/** The IO filter daemon (port 33088) reports the daemon's version, the journal service the product's. */
	private final boolean ioFilterDaemon;
	/**
	 * startDataCapture uses this constant to build its key, so the sessions it adds are found by
	 * an emulator built for the same host on this port.
	 */
	private static final int IO_FILTER_DAEMON_PORT = 33088;

	/**
	 * State of one component.
	 */
	private static final class Component {
		/**
		 * Maps a session id to its start time in epoch milliseconds, which GetCurrentRpoRequest
		 * measures from.
		 */
		private final Map<String, Long> sessions = new ConcurrentHashMap<>();
		/**
		 * Maps a VM id to its extents in creation order, where the last extent is the open one.
		 * Each plain ArrayList is guarded by synchronizing on the list itself.
		 */
		private final Map<String, List<JournalExtent>> journals = new ConcurrentHashMap<>();
		/**
		 * Only the journal disk methods and the close and delete requests touch this map, so it is
		 * independent of whether a journal exists.
		 */
		private final Map<String, List<String>> journalDisks = new ConcurrentHashMap<>();
		/**
		 * Gets one line per handled request under synchronized(log), and nothing removes lines.
		 */
		private final List<String> log = new ArrayList<>();
		/** The certificate the component presents on its TLS port. */
		private X509Certificate certificate;
	}

	/**
	 * For example, host "esx1" on port 33088 gives the key "esx1:33088" and makes this emulator
	 * report the daemon version. A null request gives the key "default" and the product version.
	 */
	public RealtimeReplicationServiceEmulator(final LogService ls, final GetRealtimeReplicationServiceRequest request) {
		this.ls = ls;
		this.key = request == null ? "default" : request.getHost() + ":" + request.getPort();
		this.ioFilterDaemon = request != null && request.getPort() == IO_FILTER_DAEMON_PORT;
	}

	/**
	 * Starts the data capture of a machine on the IO filter daemon of its host, as the synchronisation of a
	 * real-time replication does: a new session is configured there; its id is returned.
	 */
	public static String startDataCapture(final String ioFilterHost) {
		// A random id, so each call opens a separate session instead of replacing an existing one.
		final String session = UUID.randomUUID().toString();
		COMPONENTS.computeIfAbsent(ioFilterHost + ":" + IO_FILTER_DAEMON_PORT, k -> new Component()).sessions.put(session, System.currentTimeMillis());
		return session;
	}

	/**
	 * The first branch whose instanceof matches wins. A request of a class not listed here, or a
	 * null request, ends in a GenericException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends RealtimeResponse> T sendRequest(final RealtimeRequest request) throws GenericException {
		final Component c = component();
		// Logging comes before dispatch, so even requests that end in an exception show up in
		// GetLogRequest output.
		log(c, request);
		final RealtimeResponse response;
		if (request instanceof PingRequest) {
			final String version = ioFilterDaemon ? RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)
					: VersionService.getProductVersion().getVersion();
			// The fingerprint is the hex of the key's UTF-8 bytes, so key "h:1" gives "683a31".
			// The certificate is generated on the first ping and reused afterwards.
			response = new PingResponse().setVersion(version).setFullVersion(version)
					.setFingerprint(HexFormat.of().formatHex(key.getBytes(StandardCharsets.UTF_8))).setCertificate(certificate(c));
		} else if (request instanceof SetConfigRequest r) {
			// Putting an existing session id replaces its start time. A null time falls back to
			// the current time.
			c.sessions.put(r.getSessionId(), r.getTime() == null ? System.currentTimeMillis() : r.getTime());
			response = new SetConfigResponse();
		} else if (request instanceof GetSessionStatusRequest r) {
			response = c.sessions.containsKey(r.getSessionId()) ? new GetSessionStatusResponse().setStatus("ACTIVE")
					: unknownSession(new GetSessionStatusResponse(), r.getSessionId());
		} else if (request instanceof StopDataCaptureRequest r) {
			// remove runs before the force check, so a known session is always ended. With force
			// set, an unknown session still gets a successful response.
			response = c.sessions.remove(r.getSessionId()) != null || r.isForce() ? new StopDataCaptureResponse()
					: unknownSession(new StopDataCaptureResponse(), r.getSessionId());
		} else if (request instanceof PrepareTestFailoverRequest r) {
			response = c.sessions.containsKey(r.getSessionId()) ? new PrepareTestFailoverResponse()
					: unknownSession(new PrepareTestFailoverResponse(), r.getSessionId());
		} else if (request instanceof CleanupTestFailoverRequest r) {
			response = c.sessions.containsKey(r.getSessionId()) ? new CleanupTestFailoverResponse()
					: unknownSession(new CleanupTestFailoverResponse(), r.getSessionId());
		} else if (request instanceof GetCurrentRpoRequest r) {
			// the journal service answers for a replica's journal: the time since its open extent began (its last reference point);
			// a replica with no journal yet gets it opened, as its other journal requests do
			final List<JournalExtent> extents = r.getSessionId() == null ? journal(c, r.getVmMorId()) : null;
			// An emptied journal gives a null time here, and the request then fails as an unknown
			// session.
			final Long since = extents == null ? c.sessions.get(r.getSessionId()) : openExtentStart(extents);
			response = since == null ? unknownSession(new GetCurrentRpoResponse(), r.getSessionId())
					: new GetCurrentRpoResponse().setRpo((int) Math.max(0, (System.currentTimeMillis() - since) / 1000));
		} else if (request instanceof CloseJournalRequest r) {
			// Only the disk list goes, and the journal with its extents stays.
			c.journalDisks.remove(r.getVmMorId());
			response = new CloseJournalResponse();
		} else if (request instanceof DeleteJournalRequest r) {
			c.journals.remove(r.getVmMorId());
			c.journalDisks.remove(r.getVmMorId());
			response = new DeleteJournalResponse();
		} else if (request instanceof DeleteJournalExtentRequest r) {
			// Every journal of the component is searched, and an id that matches nothing still
			// succeeds. The emptied list stays in the map, because computeIfAbsent never refills
			// it.
			c.journals.values().forEach(extents -> {
				synchronized (extents) {
					extents.removeIf(e -> e.getId().equals(r.getJournalExtentId()));
				}
			});
			response = new DeleteJournalExtentResponse();
		} else if (request instanceof GetJournalExtentDetailsRequest r) {
			// The search covers every journal of the component, not only one VM.
			final JournalExtent extent = findExtent(c, r.getJournalExtentId());
			response = extent == null
					? new GetJournalExtentDetailsResponse().fail(Constants.ERROR.OTHER, "no journal extent " + r.getJournalExtentId())
					: new GetJournalExtentDetailsResponse().setJournalExtent(new JournalExtent(extent));
		} else if (request instanceof GetLogRequest) {
			final String text;
			synchronized (c.log) {
				// The join is followed by a trailing separator. The list always holds at least
				// this GetLogRequest, since it was logged first.
				text = String.join(System.lineSeparator(), c.log) + System.lineSeparator();
			}
			// Colons are not kept in the file name, so "esx1:33088" becomes "esx1_33088.log".
			response = new GetLogResponse().setFileName(key.replace(':', '_') + ".log")
					.setData(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
		} else {
			throw new GenericException("Request not handled by the emulated component: "
					+ (request == null ? null : request.getClass().getSimpleName()));
		}
		// Branches that build a plain response never set the flag, so it is raised here. A
		// response that carries an error keeps its failed state.
		if (!response.isSuccessful() && response.getError() == null) {
			response.setSuccessful(true);
		}
		return (T) response;
	}

	@Override
	public StopRecoveryResponse sendRequestToCleanup(final StopRecoveryRequest request) {
		// The request is logged, but the cleanup touches no state and always reports success.
		log(component(), request);
		final StopRecoveryResponse response = new StopRecoveryResponse();
		response.setSuccessful(true);
		return response;
	}

	@Override
	public void attachJournalDisks(final AttachJournalDisksRequest request) {
		// A later call for the same VM replaces the stored list, and a null path list stores an
		// empty one.
		component().journalDisks.put(request.getVmMorId(),
				request.getDisksPath() == null ? new ArrayList<>() : new ArrayList<>(request.getDisksPath()));
		ls.getDefaultLogger().info("Emulator: attached journal disks " + request.getDisksPath() + " to " + request.getVmMorId());
	}

	@Override
	public List<String> detachJournalDisks(final DetachJournalDisksRequest request) {
		// The removed list itself is returned. An unknown VM gives a new empty list, never null.
		final List<String> disks = component().journalDisks.remove(request.getVmMorId());
		ls.getDefaultLogger().info("Emulator: detached journal disks " + disks + " from " + request.getVmMorId());
		return disks == null ? new ArrayList<>() : disks;
	}

	/**
	 * A journal gets its first extent when it is first read.
	 */
	@Override
	public GetJournalExtentsResponse getJournalExtents(final GetJournalExtentsRequest request) {
		final List<JournalExtent> extents = journal(component(), request.getVmMorId());
		final GetJournalExtentsResponse response = new GetJournalExtentsResponse();
		synchronized (extents) {
			// Each extent is returned wrapped in new JournalExtent(e), built while the list lock
			// is held.
			extents.forEach(e -> response.getJournalExtentList().add(new JournalExtent(e)));
		}
		response.setSuccessful(true);
		return response;
	}

	/**
	 * Every extent with a saved reference point is a recovery point, newest first unless the request sorts ascending.
	 */
	@Override
	public GetJournalRecoveryPointResponse getJournalRecoveryPoint(final GetJournalRecoveryPointsRequest request) {
		final List<JournalRecoveryPoint> points = new ArrayList<>();
		final List<JournalExtent> extents = journal(component(), request.getVmMorId());
		synchronized (extents) {
			for (JournalExtent e : extents) {
				// A closed extent is placed at its end time and the open one at its start time.
				final long time = (e.getEndTime() == null ? e.getStartTime() : e.getEndTime()).getMillis();
				// Extents without a reference id are skipped, which normally includes the open
				// extent. A start or end bound only applies when it is greater than zero, and both
				// bounds are inclusive.
				if (e.getRefId() == null
						|| request.getStartTime() != null && request.getStartTime() > 0 && time < request.getStartTime()
						|| request.getEndTime() != null && request.getEndTime() > 0 && time > request.getEndTime()) {
					continue;
				}
				points.add(new JournalRecoveryPoint().setUuid(e.getRefId()).setTimestamp(time).setJournalExtentId(e.getId()));
			}
		}
		final Comparator<JournalRecoveryPoint> byTime = Comparator.comparing(JournalRecoveryPoint::getTimestamp);
		// Only a sortAscending of 1 sorts oldest first. Null, 0 or any other value sorts newest
		// first.
		points.sort(request.getSortAscending() != null && request.getSortAscending() == 1 ? byTime : byTime.reversed());
		// Paging is done with clamped indexes. For example, with 5 points, startCount 2 and
		// itemCount 2 give indexes 2 and 3. A null or non-positive itemCount runs to the end, and
		// a startCount past the size returns an empty page. totalCount always counts every
		// matching point.
		final int start = request.getStartCount() == null ? 0 : Math.max(0, Math.min(request.getStartCount(), points.size()));
		final int end = request.getItemCount() == null || request.getItemCount() <= 0 ? points.size()
				: Math.min(points.size(), start + request.getItemCount());
		final GetJournalRecoveryPointResponse response = new GetJournalRecoveryPointResponse()
				.setJournalRecoveryPointList(new ArrayList<>(points.subList(start, end))).setTotalCount(points.size());
		response.setSuccessful(true);
		return response;
	}

	@Override
	public GetJournalSizeResponse getJournalSize(final GetJournalSizeRequest request) {
		final List<JournalExtent> extents = journal(component(), request.getVmMorId());
		long size = 0;
		synchronized (extents) {
			for (JournalExtent e : extents) {
				// Extents are created with EXTENT_SIZE, so a journal of 3 extents reports 3 ×
				// 67108864 = 201326592 bytes.
				size += e.getSize() == null ? 0 : e.getSize();
			}
		}
		final GetJournalSizeResponse response = new GetJournalSizeResponse().setSize(size);
		response.setSuccessful(true);
		return response;
	}

	/**
	 * Saves the reference point into the extent and opens the next extent of the journal.
	 */
	@Override
	public SaveReferencePointResponse saveReferencePointToJournalExtent(final SaveReferencePointRequest request) {
		final Component c = component();
		final SaveReferencePointResponse response = new SaveReferencePointResponse();
		final String extentId = request.getJournalExtent() == null ? null : request.getJournalExtent().getId();
		// The extent is looked up across all journals of the component by the id in the request's
		// extent. A missing extent or id returns the failed response without marking success.
		final JournalExtent extent = findExtent(c, extentId);
		if (extent == null) {
			response.fail(Constants.ERROR.OTHER, "no journal extent " + extentId);
			return response;
		}
		// The reference id comes from the request's extent, and the end time is set to now.
		extent.setRefId(request.getJournalExtent().getRefId()).setEndTime(DateTime.now());
		// The new open extent goes to the journal named by the request's VM id. If that journal
		// does not exist yet, it is created with its own first extent.
		final List<JournalExtent> extents = journal(c, request.getVmMorId());
		synchronized (extents) {
			extents.add(newExtent());
		}
		response.setSuccessful(true);
		return response;
	}

	/**
	 * This is static synchronized, so one lock covers every component. Each component generates
	 * its certificate once and then reuses it, and a generation failure surfaces as a
	 * GenericException.
	 */
	private static synchronized X509Certificate certificate(final Component c) throws GenericException {
		if (c.certificate == null) {
			try {
				c.certificate = SelfSignedCertificateGenerator.generate().getCertificate();
			} catch (Exception e) {
				throw new GenericException(e);
			}
		}
		return c.certificate;
	}

	private Component component() {
		return COMPONENTS.computeIfAbsent(key, k -> new Component());
	}

	/**
	 * String.valueOf turns a null VM id into the key "null". A new journal starts with one open
	 * extent.
	 */
	private static List<JournalExtent> journal(final Component c, final String vmMorId) {
		return c.journals.computeIfAbsent(String.valueOf(vmMorId), k -> {
			final List<JournalExtent> extents = new ArrayList<>();
			extents.add(newExtent());
			return extents;
		});
	}

	private static JournalExtent newExtent() {
		// The new extent has a random id, a start time of now, and neither an end time nor a
		// reference id.
		return new JournalExtent().setId(UUID.randomUUID().toString()).setStartTime(DateTime.now()).setSize(EXTENT_SIZE);
	}

	private static Long openExtentStart(final List<JournalExtent> extents) {
		synchronized (extents) {
			// The last extent is the open one. An empty list gives null, which callers treat as an
			// unknown session.
			return extents.isEmpty() ? null : extents.get(extents.size() - 1).getStartTime().getMillis();
		}
	}

	/**
	 * The first extent with an equal id wins. A null id matches nothing and gives null.
	 */
	private static JournalExtent findExtent(final Component c, final String id) {
		for (List<JournalExtent> extents : c.journals.values()) {
			synchronized (extents) {
				for (JournalExtent e : extents) {
					if (e.getId().equals(id)) {
						return e;
					}
				}
			}
		}
		return null;
	}

	private static <R extends RealtimeResponse> R unknownSession(final R response, final String sessionId) {
		// The UNKNOWN_SESSION_ID code lets callers tell a missing session apart from other
		// failures.
		response.fail(Constants.ERROR.UNKNOWN_SESSION_ID, "unknown session " + sessionId);
		return response;
	}

	private static void log(final Component c, final Object request) {
		synchronized (c.log) {
			// Each line is the current DateTime's text followed by the request's simple class
			// name, or "null" for a null request.
			c.log.add(DateTime.now() + " " + (request == null ? null : request.getClass().getSimpleName()));
		}
	}
}
