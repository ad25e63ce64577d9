package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Stands in for the active Direct Connect listener outside production mode, where no socket is opened: an
 * emulated active transporter keeps its connection alive by writing its status, once a minute, into the
 * folder {@value #FOLDER} of the transporter emulator folder ({@link TransporterServiceEmulator}), and the
 * server's keep-alive and statistics pass runs on each beat. Started once per process.
 */
public final class ActiveDirectConnectEmulator {

	public static final String FOLDER = "active-direct-connect";
	public static final String STATUS_FILE = "status.txt";

	/**
	 * Seconds between two beats.
	 */
	static final long BEAT_SECONDS = 60;

	private static ScheduledExecutorService executor;

	private ActiveDirectConnectEmulator() {
	}

	public static synchronized void runEmulator(final ActiveDirectConnectServerSocketService service) {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			final Thread thread = new Thread(r, "active-direct-connect-emulator");
			thread.setDaemon(true);
			return thread;
		});
		final long started = System.currentTimeMillis();
		executor.scheduleAtFixedRate(() -> beat(service, started), 0, BEAT_SECONDS, TimeUnit.SECONDS);
	}

	private static void beat(final ActiveDirectConnectServerSocketService service, final long started) {
		final File status = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(FOLDER), STATUS_FILE);
		try {
			Files.createDirectories(status.getParentFile().toPath());
			Files.writeString(status.toPath(), "connected since " + new DateTime(started) + System.lineSeparator()
					+ "last keep-alive " + DateTime.now() + System.lineSeparator(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The next beat writes again.
		}
		service.keepConnectionAliveAndStatistics();
	}
}
