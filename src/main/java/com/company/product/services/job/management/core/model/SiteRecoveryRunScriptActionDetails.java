/*
 * Persists the settings of a run-script action: the kind of target to run on, how to reach it (a
 * target Vid or an IP or hostname, plus an optional SSH port), the required script path, and
 * credentials given either as a credential Vid or as a username and password. Setters return the
 * instance so calls can chain. toString prints every field except the password, which it masks.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "SiteRecoveryRunScriptActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryRunScriptActionDetails {

	public enum TARGET_TYPE {
		THIS_SERVER, REMOTE_WINDOWS_SERVER, REMOTE_LINUX_SERVER, VMWARE_VM, HYPERV_VM, EC2_INSTANCE
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "TargetType", nullable = false)
	private TARGET_TYPE targetType;

	@Basic
	@Column(name = "TargetVid", nullable = true)
	private String targetVid;

	@Basic
	@Column(name = "TargetIpHostname", nullable = true)
	private String targetIpHostname;

	@Basic
	@Column(name = "ScriptPath", nullable = false)
	private String scriptPath;

	@Basic
	@Column(name = "CredentialVid", nullable = true)
	private String credentialVid;

	@Basic
	@Column(name = "Username", nullable = true)
	private String username;

	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	/**
	 * An Integer rather than an int, so null can mean that no port was set.
	 */
	@Basic
	@Column(name = "SshPort", nullable = true)
	private Integer sshPort;

	public Long getId() {
		return id;
	}

	public SiteRecoveryRunScriptActionDetails setId(final Long id) {
		this.id = id;
		return this;
	}

	public TARGET_TYPE getTargetType() {
		return targetType;
	}

	public SiteRecoveryRunScriptActionDetails setTargetType(final TARGET_TYPE targetType) {
		this.targetType = targetType;
		return this;
	}

	public String getTargetVid() {
		return targetVid;
	}

	public SiteRecoveryRunScriptActionDetails setTargetVid(final String targetVid) {
		this.targetVid = targetVid;
		return this;
	}

	public String getTargetIpHostname() {
		return targetIpHostname;
	}

	public SiteRecoveryRunScriptActionDetails setTargetIpHostname(final String targetIpHostname) {
		this.targetIpHostname = targetIpHostname;
		return this;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public SiteRecoveryRunScriptActionDetails setScriptPath(final String scriptPath) {
		this.scriptPath = scriptPath;
		return this;
	}

	public String getCredentialVid() {
		return credentialVid;
	}

	public SiteRecoveryRunScriptActionDetails setCredentialVid(final String credentialVid) {
		this.credentialVid = credentialVid;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public SiteRecoveryRunScriptActionDetails setUsername(final String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public SiteRecoveryRunScriptActionDetails setPassword(final String password) {
		this.password = password;
		return this;
	}

	public Integer getSshPort() {
		return sshPort;
	}

	public SiteRecoveryRunScriptActionDetails setSshPort(final Integer sshPort) {
		this.sshPort = sshPort;
		return this;
	}

	/**
	 * The password is never printed; only its state is shown. For example, null prints "<null
	 * string>", "" prints "<empty string>", and "abc" prints "*****", the same as any other
	 * non-empty value, so its length is not revealed either.
	 */
	@Override
	public String toString() {
		return "SiteRecoveryRunScriptActionDetails{\n" + " id=" + id + ",\n" + " targetType=" + targetType + ",\n"
				+ " targetVid=" + targetVid + ",\n" + " targetIpHostname=" + targetIpHostname + ",\n" + " scriptPath="
				+ scriptPath + ",\n" + " credentialVid=" + credentialVid + ",\n" + " sshPort=" + sshPort + ",\n"
				+ " username=" + username + ",\n" + " password=["
				+ (password == null ? "<null string>" : password.isEmpty() ? "<empty string>" : "*****") + "]}";
	}
}
