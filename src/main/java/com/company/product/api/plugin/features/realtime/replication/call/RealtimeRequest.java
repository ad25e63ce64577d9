package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Base of the requests to a real-time replication component: the request id, and the host the request concerns
 * with the port, credentials and certificate thumbprint to reach it. The setters return the concrete request, so
 * a request is built in one chain ({@code new GetJournalSizeRequest().setHost(..).setPort(..).setMorId(..)}).
 *
 * @param <T> the concrete request type
 */
@Getter
@EqualsAndHashCode
@ToString(exclude = "password")
@NoArgsConstructor
public class RealtimeRequest<T extends RealtimeRequest<T>> {

	private String id;

	private String host;

	private Integer port;

	private String username;

	private String password;

	private String thumbprint;

	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	public T setId(final String id) {
		this.id = id;
		return self();
	}

	public T setHost(final String host) {
		this.host = host;
		return self();
	}

	public T setPort(final Integer port) {
		this.port = port;
		return self();
	}

	public T setUsername(final String username) {
		this.username = username;
		return self();
	}

	public T setPassword(final String password) {
		this.password = password;
		return self();
	}

	public T setThumbprint(final String thumbprint) {
		this.thumbprint = thumbprint;
		return self();
	}
}
