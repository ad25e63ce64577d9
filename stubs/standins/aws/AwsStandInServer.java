// Stand-in for Amazon Web Services as the program's AWS SDK clients call them when the JVM option aws.endpoint
// points at it (plain HTTP, path-style S3): EC2's query API (zones, VPCs, subnets, security groups, key pairs,
// instances with their volumes and interfaces, images; key pairs and security groups made and deleted, instances run
// with an address of their subnet, tagged, stopped, started and terminated, images made of instances, copied and deregistered), IAM's GetUser and S3's bucket listing, location and object
// lock, and KMS's Encrypt and Decrypt, answered from the account inventory it was given, held in memory. A request is
// answered only when it is signed
// (AWS Signature Version 4) with one of the account's access keys and its secret. It is not part of the program.
package standins.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AwsStandInServer {

	/** One EC2 object of a region: its kind (zone, vpc, subnet, group, key, instance, image) and attributes. */
	private record Item(String region, String kind, Map<String, String> at) {
	}

	private final HttpServer server;
	private final String accountId;
	private final List<Item> items = new CopyOnWriteArrayList<>();
	/** bucket name -> {region, "lock" or ""}. */
	private final Map<String, String[]> buckets = new HashMap<>();
	/** access key id -> secret access key, the keys of the account's user. */
	private final Map<String, String> keys = new ConcurrentHashMap<>();
	/** Where an instance run with a key pair gets the pair's public key authorized (its image's authorized_keys); may be null. */
	private volatile java.nio.file.Path authorizedKeysFile;
	/** KMS ciphertext (Base64) -> {key id, plaintext (Base64)}, of what KMS encrypted. */
	private final Map<String, String[]> wrapped = new ConcurrentHashMap<>();
	private static final Pattern SIGNATURE = Pattern.compile(
			"AWS4-HMAC-SHA256 Credential=([^/,]*)/([^,]*), *SignedHeaders=([^,]*), *Signature=([0-9a-f]*)");

	/** An account of this id, listening on a free port of the loopback address. */
	public AwsStandInServer(String accountId) throws IOException {
		this.accountId = accountId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The value for -Daws.endpoint. */
	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void add(String region, String kind, String... pairs) {
		Map<String, String> at = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			at.put(pairs[i], pairs[i + 1]);
		}
		items.add(new Item(region, kind, at));
	}

	public void addZone(String region, String zone) {
		add(region, "zone", "zoneName", zone);
	}

	public void addVpc(String region, String vpcId, String name, String cidr) {
		add(region, "vpc", "vpcId", vpcId, "Name", name, "cidrBlock", cidr);
	}

	public void addSubnet(String region, String subnetId, String vpcId, String zone, String cidr) {
		add(region, "subnet", "subnetId", subnetId, "vpcId", vpcId, "availabilityZone", zone, "cidrBlock", cidr);
	}

	public void addSecurityGroup(String region, String groupId, String name, String vpcId) {
		add(region, "group", "groupId", groupId, "groupName", name, "vpcId", vpcId);
	}

	public void addKeyPair(String region, String name, String fingerprint) {
		add(region, "key", "keyName", name, "keyFingerprint", fingerprint);
	}

	/** A running instance in the subnet (and its VPC and zone) and group, with a root volume of this size. */
	public void addInstance(String region, String instanceId, String name, String type, String subnetId, String groupId,
			String keyName, int volumeGb) {
		Item subnet = find(region, "subnet", "subnetId", subnetId);
		add(region, "instance", "instanceId", instanceId, "Name", name, "instanceType", type, "subnetId", subnetId,
				"vpcId", subnet.at.get("vpcId"), "availabilityZone", subnet.at.get("availabilityZone"), "groupId", groupId,
				"keyName", keyName, "state", "running", "volumeId", "vol-" + instanceId.substring(2), "size", "" + volumeGb,
				"privateIpAddress", "10.0.0." + (items.size() % 250 + 2));
	}

	/** The instance is terminated (EC2 still lists it, as terminated). */
	public void terminate(String region, String instanceId) {
		find(region, "instance", "instanceId", instanceId).at.put("state", "terminated");
	}

	/** An image of the account (an AMI), tagged with the replica uuid it was made for, with a root volume of this size. */
	public void addImage(String region, String imageId, String name, String replicaUuid, int volumeGb) {
		add(region, "image", "imageId", imageId, "name", name, "ReplicaUuid", replicaUuid, "size", "" + volumeGb);
	}

	/** The image is deregistered (EC2 no longer lists it). */
	public void deregisterImage(String region, String imageId) {
		items.remove(find(region, "image", "imageId", imageId));
	}

	/**
	 * The authorized_keys file of the image the instances run (an SSH server of the caller reads it): an instance run
	 * with a key pair gets the pair's public key written there.
	 */
	public void setAuthorizedKeysFile(java.nio.file.Path file) {
		authorizedKeysFile = file;
	}

	/** The instance's state (running, stopped, terminated), null when there is no such instance. */
	public String stateOf(String region, String instanceId) {
		return items.stream().filter(i -> i.region.equals(region) && i.kind.equals("instance") && instanceId.equals(i.at.get("instanceId")))
				.map(i -> i.at.get("state")).findFirst().orElse(null);
	}

	/** The instance's attributes of these names (instanceType, subnetId, vpcId, keyName ...), space separated. */
	public String describe(String region, String instanceId, String... keys) {
		Item instance = find(region, "instance", "instanceId", instanceId);
		return Arrays.stream(keys).map(k -> String.valueOf(instance.at.get(k))).collect(Collectors.joining(" "));
	}

	/** An access key of the account's user, with its secret. */
	public void addKey(String accessKeyId, String secretAccessKey) {
		keys.put(accessKeyId, secretAccessKey);
	}

	public void addBucket(String name, String region, boolean objectLock) {
		buckets.put(name, new String[] {region, objectLock ? "lock" : ""});
	}

	private Item find(String region, String kind, String key, String value) {
		return items.stream().filter(i -> i.region.equals(region) && i.kind.equals(kind) && value.equals(i.at.get(key)))
				.findFirst().orElseThrow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, List<String>> form = new HashMap<>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).replaceAll("\\.\\d+$", "");
					form.computeIfAbsent(key, k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String refused = refusal(exchange, body);
			if (refused != null) {
				// EC2 answers AuthFailure to any request it can't validate; IAM and S3 name the cause
				if (String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches(".*Credential=[^/]*/[^/]*/[^/]*/ec2/.*")) {
					refused = "AuthFailure";
				}
				String error = "<Error><Code>" + refused + "</Code><Message>The request is not signed with a key of the account</Message></Error>";
				send(exchange, 403, form.containsKey("Action") ? "<Response><Errors>" + error + "</Errors></Response>" : error);
				return;
			}
			String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			if (target != null && target.startsWith("TrentService.")) {
				kms(exchange, target.substring("TrentService.".length()), body);
				return;
			}
			if (form.containsKey("Action")) {
				query(exchange, form.get("Action").getFirst(), regionOf(exchange), form);
			} else {
				s3(exchange);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "<Response><Errors><Error><Code>InternalError</Code><Message>" + e + "</Message></Error></Errors></Response>");
		}
	}

	/**
	 * Why the request's signature (AWS Signature Version 4) is refused: no key of the account signed it, or the signature
	 * is not the one the key's secret makes of the request; null when it is.
	 */
	private String refusal(HttpExchange exchange, String body) throws IOException {
		Matcher auth = SIGNATURE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String secret = auth.matches() ? keys.get(auth.group(1)) : null;
		if (secret == null) {
			return "InvalidAccessKeyId";
		}
		String query = exchange.getRequestURI().getRawQuery();
		StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
				.append(exchange.getRequestURI().getRawPath()).append('\n')
				.append(query == null ? "" : Arrays.stream(query.split("&")).map(p -> p.contains("=") ? p : p + "=")
						.sorted(Comparator.comparing((String p) -> p.substring(0, p.indexOf('='))).thenComparing(p -> p))
						.collect(Collectors.joining("&"))).append('\n');
		for (String header : auth.group(3).split(";")) {
			List<String> values = exchange.getRequestHeaders().getOrDefault(header, List.of());
			canonical.append(header).append(':').append(String.join(",", values).trim().replaceAll(" +", " ")).append('\n');
		}
		String payload = exchange.getRequestHeaders().getFirst("X-Amz-Content-Sha256");
		canonical.append('\n').append(auth.group(3)).append('\n').append(payload != null ? payload : sha256(body));
		try {
			byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
			for (String part : auth.group(2).split("/")) {
				key = hmac(key, part);
			}
			String signature = HexFormat.of().formatHex(hmac(key, "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date")
					+ "\n" + auth.group(2) + "\n" + sha256(canonical.toString())));
			return signature.equals(auth.group(4)) ? null : "SignatureDoesNotMatch";
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static String sha256(String text) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The region of the request's signature (Credential=KEY/DATE/REGION/SERVICE/aws4_request). */
	private static String regionOf(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth.replaceAll(".*Credential=[^/]*/[^/]*/([^/]*)/.*", "$1");
	}

	private void query(HttpExchange exchange, String action, String region, Map<String, List<String>> form) throws IOException {
		if (action.equals("GetUser")) {
			send(exchange, 200, "<GetUserResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><GetUserResult><User>"
					+ "<Path>/</Path><UserName>backup</UserName><UserId>AIDA" + accountId + "</UserId><Arn>arn:aws:iam::" + accountId
					+ ":user/backup</Arn><CreateDate>2024-01-01T00:00:00Z</CreateDate></User></GetUserResult></GetUserResponse>");
			return;
		}
		StringBuilder xml = new StringBuilder();
		switch (action) {
			case "DescribeAvailabilityZones" -> set(xml, "availabilityZoneInfo", region, "zone", null, form, z ->
					"<zoneName>" + z.at.get("zoneName") + "</zoneName><zoneState>available</zoneState><regionName>" + region + "</regionName>");
			case "DescribeVpcs" -> set(xml, "vpcSet", region, "vpc", "VpcId", form, v ->
					el(v, "vpcId") + el(v, "cidrBlock") + "<state>available</state>" + tags(v));
			case "DescribeSubnets" -> set(xml, "subnetSet", region, "subnet", "SubnetId", form, s ->
					el(s, "subnetId") + el(s, "vpcId") + el(s, "availabilityZone") + el(s, "cidrBlock"));
			case "DescribeSecurityGroups" -> set(xml, "securityGroupInfo", region, "group", "GroupId", form, g ->
					el(g, "groupId") + el(g, "groupName") + el(g, "vpcId") + "<groupDescription>" + g.at.get("groupName") + "</groupDescription>");
			case "DescribeKeyPairs" -> set(xml, "keySet", region, "key", null, form, k -> el(k, "keyName") + el(k, "keyFingerprint"));
			case "DescribeImages" -> set(xml, "imagesSet", region, "image", "ImageId", form, i -> el(i, "imageId") + el(i, "name")
					+ "<imageState>available</imageState><virtualizationType>hvm</virtualizationType><tagSet><item><key>ReplicaUuid</key><value>"
					+ i.at.get("ReplicaUuid") + "</value></item></tagSet><blockDeviceMapping><item><deviceName>/dev/xvda</deviceName><ebs>"
					+ "<volumeSize>" + i.at.get("size") + "</volumeSize></ebs></item></blockDeviceMapping>");
			case "DescribeVolumes" -> set(xml, "volumeSet", region, "instance", "VolumeId", form, i -> el(i, "volumeId")
					+ "<size>" + i.at.get("size") + "</size><attachmentSet><item><device>/dev/xvda</device>" + el(i, "instanceId")
					+ "</item></attachmentSet>");
			case "DescribeInstances" -> {
				List<String> ids = form.get("InstanceId");
				if (ids != null && ids.stream().anyMatch(id -> items.stream().noneMatch(i -> i.region.equals(region)
						&& id.equals(i.at.get("instanceId"))))) {
					send(exchange, 400, "<Response><Errors><Error><Code>InvalidInstanceID.NotFound</Code><Message>The instance IDs "
							+ ids + " do not exist</Message></Error></Errors></Response>");
					return;
				}
				xml.append("<reservationSet>");
				select(region, "instance", "InstanceId", form).forEach(i -> xml.append("<item><reservationId>r-")
						.append(i.at.get("instanceId").substring(2)).append("</reservationId><instancesSet><item>").append(instance(i))
						.append("</item></instancesSet></item>"));
				xml.append("</reservationSet>");
			}
			case "CreateKeyPair" -> {
				String name = form.get("KeyName").getFirst();
				if (items.stream().anyMatch(i -> i.region.equals(region) && i.kind.equals("key") && name.equals(i.at.get("keyName")))) {
					send(exchange, 400, "<Response><Errors><Error><Code>InvalidKeyPair.Duplicate</Code><Message>The keypair " + name
							+ " already exists</Message></Error></Errors></Response>");
					return;
				}
				String[] pair = keyPair();
				add(region, "key", "keyName", name, "keyFingerprint", pair[2], "publicKey", pair[1]);
				xml.append("<keyName>").append(name).append("</keyName><keyFingerprint>").append(pair[2]).append("</keyFingerprint><keyMaterial>")
						.append(pair[0]).append("</keyMaterial>");
			}
			case "DeleteKeyPair" -> {
				items.removeIf(i -> i.region.equals(region) && i.kind.equals("key") && form.get("KeyName").getFirst().equals(i.at.get("keyName")));
				xml.append("<return>true</return>");
			}
			case "CreateSecurityGroup" -> {
				String groupId = "sg-" + Long.toHexString(System.nanoTime());
				add(region, "group", "groupId", groupId, "groupName", form.get("GroupName").getFirst(), "vpcId", form.get("VpcId").getFirst());
				xml.append("<return>true</return><groupId>").append(groupId).append("</groupId>");
			}
			case "AuthorizeSecurityGroupIngress" -> {
				Item group = find(region, "group", "groupId", form.get("GroupId").getFirst());
				form.forEach((key, values) -> {
					if (key.startsWith("IpPermissions.")) {
						group.at.merge("ingress", key + "=" + values, (a, b) -> a + ";" + b);
					}
				});
				xml.append("<return>true</return>");
			}
			case "DeleteSecurityGroup" -> {
				String groupId = form.get("GroupId").getFirst();
				if (items.stream().anyMatch(i -> i.region.equals(region) && i.kind.equals("instance") && groupId.equals(i.at.get("groupId"))
						&& !"terminated".equals(i.at.get("state")))) {
					send(exchange, 400, "<Response><Errors><Error><Code>DependencyViolation</Code><Message>resource " + groupId
							+ " has a dependent object</Message></Error></Errors></Response>");
					return;
				}
				items.remove(find(region, "group", "groupId", groupId));
				xml.append("<return>true</return>");
			}
			case "RunInstances" -> {
				// without a subnet or type, those of the instance the image was made of (as a launch from a replica AMI); a subnet
				// of the launch region where that one is not in it (an image copied from another region)
				Item image = form.containsKey("SubnetId") ? null : find(region, "image", "imageId", form.get("ImageId").getFirst());
				Item subnet = image == null ? find(region, "subnet", "subnetId", form.get("SubnetId").getFirst()) : items.stream().filter(i -> i.region
						.equals(region) && i.kind.equals("subnet")).min(Comparator.comparing(i -> !image.at.get("subnetId").equals(i.at.get("subnetId")))).orElseThrow();
				String keyName = form.containsKey("KeyName") ? form.get("KeyName").getFirst() : null;
				String instanceId = "i-0" + Long.toHexString(System.nanoTime());
				add(region, "instance", "instanceId", instanceId, "imageId", form.get("ImageId").getFirst(),
						"instanceType", image == null ? form.get("InstanceType").getFirst() : image.at.get("instanceType"), "subnetId",
						subnet.at.get("subnetId"), "vpcId", subnet.at.get("vpcId"), "availabilityZone", subnet.at.get("availabilityZone"),
						"groupId", form.containsKey("SecurityGroupId") ? form.get("SecurityGroupId").getFirst() : form.containsKey("SecurityGroup")
								? find(region, "group", "groupName", form.get("SecurityGroup").getFirst()).at.get("groupId") : null, "keyName", keyName,
						"state", "running", "volumeId", "vol-" + instanceId.substring(2), "size", "20",
						"privateIpAddress", freeAddress(region, subnet.at.get("cidrBlock")));
				Item instance = find(region, "instance", "instanceId", instanceId);
				if (keyName != null && authorizedKeysFile != null) {
					try {
						java.nio.file.Files.writeString(authorizedKeysFile, find(region, "key", "keyName", keyName).at.get("publicKey") + "\n",
								java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
					} catch (IOException e) {
						throw new java.io.UncheckedIOException(e);
					}
				}
				xml.append("<reservationId>r-").append(instanceId.substring(2)).append("</reservationId><ownerId>").append(accountId)
						.append("</ownerId><instancesSet><item>").append(instance(instance)).append("</item></instancesSet>");
			}
			case "CreateTags" -> {
				for (String id : form.get("ResourceId")) {
					items.stream().filter(i -> i.region.equals(region) && id.equals(i.at.get(i.kind + "Id"))).forEach(i -> {
						for (int n = 1; form.containsKey("Tag." + n + ".Key"); n++) {
							i.at.put(form.get("Tag." + n + ".Key").getFirst(), form.get("Tag." + n + ".Value").getFirst());
						}
					});
				}
				xml.append("<return>true</return>");
			}
			case "CreateImage", "CopyImage" -> {
				// an image of the instance (of its root volume), or a copy of an image of the source region
				Item of = action.equals("CreateImage") ? find(region, "instance", "instanceId", form.get("InstanceId").getFirst())
						: find(form.get("SourceRegion").getFirst(), "image", "imageId", form.get("SourceImageId").getFirst());
				String imageId = "ami-0" + Long.toHexString(System.nanoTime());
				add(region, "image", "imageId", imageId, "name", form.get("Name").getFirst(), "size", of.at.get("size"), "instanceType",
						of.at.get("instanceType"), "subnetId", of.at.get("subnetId"));
				xml.append("<imageId>").append(imageId).append("</imageId>");
			}
			case "DeregisterImage" -> {
				deregisterImage(region, form.get("ImageId").getFirst());
				xml.append("<return>true</return>");
			}
			case "StopInstances", "StartInstances" -> {
				// the instances go straight to stopped (or running)
				String state = action.equals("StopInstances") ? "stopped" : "running";
				xml.append("<instancesSet>");
				for (String id : form.get("InstanceId")) {
					Item instance = find(region, "instance", "instanceId", id);
					xml.append("<item><instanceId>").append(id).append("</instanceId><previousState>").append(stateXml(instance.at.get("state")))
							.append("</previousState><currentState>").append(stateXml(state)).append("</currentState></item>");
					instance.at.put("state", state);
				}
				xml.append("</instancesSet>");
			}
			case "TerminateInstances" -> {
				xml.append("<instancesSet>");
				for (String id : form.get("InstanceId")) {
					terminate(region, id);
					xml.append("<item><instanceId>").append(id).append("</instanceId><currentState><code>48</code><name>terminated</name>"
							+ "</currentState></item>");
				}
				xml.append("</instancesSet>");
			}
			default -> {
				send(exchange, 400, "<Response><Errors><Error><Code>InvalidAction</Code><Message>" + action
						+ "</Message></Error></Errors></Response>");
				return;
			}
		}
		send(exchange, 200, "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>1</requestId>"
				+ xml + "</" + action + "Response>");
	}

	/** The first address of the block (a.b.c.d/n) that no instance of the region has (a terminated one's is free), past the network's own. */
	private String freeAddress(String region, String cidrBlock) {
		String[] block = cidrBlock.split("/");
		long base = 0;
		for (String part : block[0].split("\\.")) {
			base = base * 256 + Long.parseLong(part);
		}
		for (long address = base + 1; address < base + (1L << (32 - Integer.parseInt(block[1]))) - 1; address++) {
			String text = (address >> 24 & 255) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
			if (items.stream().noneMatch(i -> i.region.equals(region) && text.equals(i.at.get("privateIpAddress"))
					&& !"terminated".equals(i.at.get("state")))) {
				return text;
			}
		}
		throw new IllegalStateException("no free address in " + cidrBlock);
	}

	/** A new RSA key pair: its private key (PEM, PKCS#1), its public key (OpenSSH) and its fingerprint. */
	private static String[] keyPair() {
		try {
			java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			java.security.KeyPair pair = generator.generateKeyPair();
			byte[] pkcs8 = pair.getPrivate().getEncoded();
			// a PKCS#8 RSA key of 2048 bits holds the PKCS#1 key after a header of 26 bytes
			byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);
			String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
					.encodeToString(pkcs1) + "\n-----END RSA PRIVATE KEY-----\n";
			java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) pair.getPublic();
			java.io.ByteArrayOutputStream blob = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(blob);
			for (byte[] field : new byte[][] {"ssh-rsa".getBytes(StandardCharsets.US_ASCII), publicKey.getPublicExponent().toByteArray(),
					publicKey.getModulus().toByteArray()}) {
				out.writeInt(field.length);
				out.write(field);
			}
			String fingerprint = HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("MD5").digest(blob.toByteArray()));
			return new String[] {pem, "ssh-rsa " + java.util.Base64.getEncoder().encodeToString(blob.toByteArray()), fingerprint};
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String instance(Item i) {
		return el(i, "instanceId") + el(i, "imageId") + "<instanceState>" + stateXml(i.at.get("state"))
				+ "</instanceState>" + el(i, "instanceType") + el(i, "keyName")
				+ "<placement><availabilityZone>" + i.at.get("availabilityZone") + "</availabilityZone></placement>"
				+ el(i, "privateIpAddress") + el(i, "subnetId") + el(i, "vpcId") + "<rootDeviceName>/dev/xvda</rootDeviceName>"
				+ "<virtualizationType>hvm</virtualizationType><groupSet><item>" + el(i, "groupId") + "</item></groupSet>" + tags(i)
				+ "<blockDeviceMapping><item><deviceName>/dev/xvda</deviceName><ebs>" + el(i, "volumeId")
				+ "<status>attached</status></ebs></item></blockDeviceMapping>"
				+ "<networkInterfaceSet><item><networkInterfaceId>eni-" + i.at.get("instanceId").substring(2) + "</networkInterfaceId>"
				+ el(i, "subnetId") + el(i, "vpcId") + "<macAddress>02:00:00:00:00:01</macAddress><groupSet><item>" + el(i, "groupId")
				+ "</item></groupSet><privateIpAddressesSet><item>" + el(i, "privateIpAddress")
				+ "</item></privateIpAddressesSet></item></networkInterfaceSet>";
	}

	/** The code and name of an instance state (running, stopped, terminated), as EC2 gives them. */
	private static String stateXml(String state) {
		return "<code>" + (state.equals("running") ? 16 : state.equals("stopped") ? 80 : 48) + "</code><name>" + state + "</name>";
	}

	private List<Item> select(String region, String kind, String idParameter, Map<String, List<String>> form) {
		List<String> ids = idParameter == null ? null : form.get(idParameter);
		String key = idParameter == null ? null : Character.toLowerCase(idParameter.charAt(0)) + idParameter.substring(1);
		Predicate<Item> wanted = i -> i.region.equals(region) && i.kind.equals(kind) && (ids == null || ids.contains(i.at.get(key)));
		return items.stream().filter(wanted).toList();
	}

	private void set(StringBuilder xml, String name, String region, String kind, String idParameter, Map<String, List<String>> form,
			java.util.function.Function<Item, String> item) {
		xml.append('<').append(name).append('>');
		select(region, kind, idParameter, form).forEach(i -> xml.append("<item>").append(item.apply(i)).append("</item>"));
		xml.append("</").append(name).append('>');
	}

	private static String el(Item item, String key) {
		String value = item.at.get(key);
		return value == null ? "" : "<" + key + ">" + value + "</" + key + ">";
	}

	private static String tags(Item item) {
		String name = item.at.get("Name");
		return name == null ? "" : "<tagSet><item><key>Name</key><value>" + name + "</value></item></tagSet>";
	}

	private void s3(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String ns = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
		if (path.equals("/")) {
			StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + ns + "><Owner><ID>" + accountId + "</ID></Owner><Buckets>");
			buckets.keySet().stream().sorted().forEach(b -> xml.append("<Bucket><Name>").append(b)
					.append("</Name><CreationDate>2024-01-01T00:00:00.000Z</CreationDate></Bucket>"));
			send(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
			return;
		}
		String[] bucket = buckets.get(path.substring(1).replaceAll("/.*", ""));
		if (bucket == null) {
			send(exchange, 404, "<Error><Code>NoSuchBucket</Code><Message>The specified bucket does not exist</Message></Error>");
		} else if (query.startsWith("location")) {
			String location = bucket[0].equals("us-east-1") ? "" : bucket[0];
			send(exchange, 200, "<LocationConstraint" + ns + ">" + location + "</LocationConstraint>");
		} else if (query.startsWith("object-lock") && !bucket[1].isEmpty()) {
			send(exchange, 200, "<ObjectLockConfiguration" + ns + "><ObjectLockEnabled>Enabled</ObjectLockEnabled></ObjectLockConfiguration>");
		} else {
			send(exchange, 404, "<Error><Code>ObjectLockConfigurationNotFoundError</Code><Message>Object Lock configuration does not"
					+ " exist for this bucket</Message></Error>");
		}
	}

	/**
	 * Wraps a text with a KMS key of the account as KMS's Encrypt does: a ciphertext (Base64) that Decrypt gives back the
	 * text for.
	 */
	public String kmsEncrypt(String keyId, String plaintext) {
		byte[] blob = new byte[32];
		new java.security.SecureRandom().nextBytes(blob);
		String ciphertext = java.util.Base64.getEncoder().encodeToString(blob);
		wrapped.put(ciphertext, new String[] {keyId, java.util.Base64.getEncoder().encodeToString(plaintext.getBytes(StandardCharsets.UTF_8))});
		return ciphertext;
	}

	/** KMS's JSON API: Encrypt and Decrypt with the keys named, Decrypt only of what it encrypted. */
	private void kms(HttpExchange exchange, String operation, String body) throws IOException {
		Map<String, String> fields = new HashMap<>();
		Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		while (field.find()) {
			fields.put(field.group(1), field.group(2));
		}
		String answer;
		if (operation.equals("Encrypt")) {
			String ciphertext = kmsEncrypt(fields.get("KeyId"), new String(java.util.Base64.getDecoder().decode(fields.get("Plaintext")), StandardCharsets.UTF_8));
			answer = "{\"CiphertextBlob\":\"" + ciphertext + "\",\"KeyId\":\"" + fields.get("KeyId") + "\",\"EncryptionAlgorithm\":\"SYMMETRIC_DEFAULT\"}";
		} else if (operation.equals("Decrypt") && wrapped.containsKey(fields.get("CiphertextBlob"))) {
			String[] key = wrapped.get(fields.get("CiphertextBlob"));
			answer = "{\"Plaintext\":\"" + key[1] + "\",\"KeyId\":\"" + key[0] + "\",\"EncryptionAlgorithm\":\"SYMMETRIC_DEFAULT\"}";
		} else {
			answer = null;
		}
		byte[] bytes = (answer != null ? answer : "{\"__type\":\"InvalidCiphertextException\",\"message\":\"not a ciphertext of this account\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(answer != null ? 200 : 400, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
