package com.company.product.services.util.expert.syslog.core.dto;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.company.product.services.util.expert.syslog.core.SyslogIntegrationConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Where and how events are sent to syslog. Valid once a host and a port are set.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SyslogConfiguration {

	private String host;
	private int port = 514;
	private SyslogIntegrationConstants.TRANSPORT transport = SyslogIntegrationConstants.TRANSPORT.UDP;
	private int connectTimeout = 1000;
	private MessageFormat messageFormat = SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT;
	private Facility messageFacility = Facility.USER;
	private String messageApplicationName;
	private String messageHostname;
	private SyslogIntegrationConstants.STYLE messageStyle = SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE;
	/**
	 * This server's host name, used when no message host name is set.
	 */
	private String localHostname;

	public boolean isValid() {
		return StringUtils.isNotBlank(host) && port > 0 && port <= 65535 && transport != null && messageFormat != null && messageStyle != null;
	}
}
