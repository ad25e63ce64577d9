package com.company.product.services.rts.office365.core.jvm;

import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Gives plugins the JVM arguments for the Java helper processes they start: the memory limits and the file
 * encoding this server runs with, so that helpers behave as the server does.
 */
@Service
public class JvmArgumentsProviderService {

	/**
	 * Argument prefixes passed on to helper processes.
	 */
	static final List<String> PASSED_ON = List.of("-Xmx", "-Xms", "-Xss", "-Dfile.encoding=", "-Djava.io.tmpdir=");

	public JvmArgumentsProvider getJvmArgumentsProvider() {
		return () -> ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(argument -> PASSED_ON.stream().anyMatch(argument::startsWith))
				.toList();
	}
}
