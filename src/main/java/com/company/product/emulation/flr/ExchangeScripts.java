/*
 * Emulates Exchange recovery scripts by reading a recovery point's zip databases and the server's
 * mailbox folders directly. run loads the optional JSON request and dispatches on the script name.
 * For every known script it writes a ScriptResponse and turns any IOException, MessagingException
 * or RuntimeException into code 1. list and toItem serve the browsing scripts, and recover copies
 * entries into a server mailbox. The helpers read request fields, locate entries and walk MIME
 * parts depth first. Each zip file is opened and closed within a single call.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.CommonExchangeExtendedInfoMapping;
import com.company.product.api.plugin.features.olr.exchange.model.CommonExchangeMapping;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Exchange item recovery scripts on an emulated Windows machine (an Exchange server). A database file (.edb) of a
 * recovery point is a zip archive holding its mailbox store: "mailbox/folder/.../item.eml" entries, each item a MIME
 * message. The server's live mailboxes are the folders "exchange/&lt;mailbox&gt;" of the machine's folder, holding
 * the same folder tree of .eml files. A script reads its JSON request file and writes its JSON response file; a folder
 * is named by its path below the mailbox with "\" between the levels ("Inbox\Projects").
 */
final class ExchangeScripts {

	/**
	 * Gson instances are thread-safe, so this one both reads every request and writes every
	 * response.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Compared against lower-cased entry names, so ".EML" entries also count as items.
	 */
	private static final String ITEM_EXTENSION = ".eml";
	/**
	 * A single backslash. Folder ids use it, zip entry names use "/", and list, entry and recover
	 * convert between the two.
	 */
	private static final String FOLDER_SEPARATOR = "\\";

	private ExchangeScripts() {
	}

	/**
	 * Returns null and writes nothing when the response file parameter is missing or the script is
	 * unknown. Otherwise it returns 0 even when the script failed, because the failure goes into
	 * the response file's code and message.
	 */
	static Integer run(final File hostFolder, final String script, final java.util.Map<String, String> parameters) throws IOException {
		if (!parameters.containsKey("ResponseFileName")) {
			return null;
		}
		final File requestFile = parameters.containsKey("RequestFileName") ? RecoveryScripts.file(hostFolder, parameters.get("RequestFileName")) : null;
		// Without a readable request file the request is an empty object, so each field then reads
		// as null, an empty list or its default.
		final JsonObject request = requestFile != null && requestFile.isFile()
				? GSON.fromJson(Files.readString(requestFile.toPath(), StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
		ScriptResponse<Object> response = new ScriptResponse<>();
		try {
			switch (script) {
				case "getdatabases.bat" -> {
					for (final String volume : strings(request, "volumes")) {
						try (var walk = Files.walk(new File(volume).toPath())) {
							// Each .edb file below a volume becomes a database entry whose uuid is
							// its full path. Sorting happens within each volume, not across
							// volumes.
							walk.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".edb")).sorted().forEach(p ->
									response.getData().add(new Folder().setUuid(p.toString()).setType(Folder.TYPE.DATABASE).setName(p.getFileName().toString())));
						}
					}
				}
				case "getmailboxes.bat" -> {
					for (final String mailbox : mailboxes(database(request))) {
						// A mailbox name passes when it contains searchCondition, ignoring case;
						// an absent condition keeps every mailbox.
						if (matches(mailbox, string(request, "searchCondition"))) {
							response.getData().add(new Folder().setUuid(mailbox).setType(Folder.TYPE.USER_MAILBOX).setName(mailbox).setIdentifier(mailbox));
						}
					}
				}
				case "gettargetmailboxes.bat" -> {
					// These are the server's live mailboxes below hostFolder/exchange, the folders
					// recover writes into, not those of the recovery point.
					for (final File mailbox : VirtualMountEmulatedSession.sortedChildren(new File(hostFolder, "exchange"), true)) {
						response.getData().add(new Folder().setUuid(mailbox.getName()).setType(Folder.TYPE.USER_MAILBOX).setName(mailbox.getName())
								.setIdentifier(mailbox.getName()));
					}
				}
				// A request that names an item gets that item's details; one that names only a
				// folder gets that folder's listing.
				case "getwkfolders.bat", "getitems.bat" -> list(request, response);
				case "getattachment.bat" -> {
					// The random name keeps attachments fetched by separate calls from overwriting
					// each other. Only the name goes back in the response.
					final String name = "attachment-" + UUID.randomUUID();
					final File target = RecoveryScripts.file(hostFolder, "c:/product_exchange/" + name);
					try (ZipFile zip = new ZipFile(database(request))) {
						final Part part = attachment(message(zip, entry(zip, request)), string(request, "attachment"));
						if (part == null) {
							throw new IOException("No attachment " + string(request, "attachment"));
						}
						Files.createDirectories(target.getParentFile().toPath());
						try (InputStream in = part.getInputStream()) {
							Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
					response.getData().add(name);
				}
				case "clear-temp-recovering-data.bat" -> {
					// nothing is left on the machine between scripts
				}
				case "recover.bat" -> recover(hostFolder, request);
				default -> {
					return null;
				}
			}
		} catch (IOException | MessagingException | RuntimeException e) {
			// String.valueOf turns a null message into "null". Clearing the data keeps a
			// half-built result out of a failed response.
			response.setCode(1).setMessage(String.valueOf(e.getMessage())).getData().clear();
		}
		// list has already set the unpaged total, which is never below the page size. For the
		// other scripts this raises the total to at least the number of entries returned.
		response.setTotalDataCount(Math.max(response.getTotalDataCount(), response.getData().size()));
		final File responseFile = RecoveryScripts.file(hostFolder, parameters.get("ResponseFileName"));
		Files.createDirectories(responseFile.getParentFile().toPath());
		Files.writeString(responseFile.toPath(), GSON.toJson(response), StandardCharsets.UTF_8);
		// Writes one line, "<script> done" or "<script> failed: <message>", replacing any earlier
		// content of that file.
		if (parameters.containsKey("ProtocolFileName")) {
			// the script's progress log
			Files.writeString(RecoveryScripts.file(hostFolder, parameters.get("ProtocolFileName")).toPath(),
					script + (response.getCode() == 0 ? " done" : " failed: " + response.getMessage()) + "\r\n", StandardCharsets.UTF_8);
		}
		return 0;
	}

	/**
	 * The sub-folders and items of the request's folder (the mailbox's top folders without one), a page of them; the
	 * one item with its body and attachments when the request names an item.
	 */
	private static void list(final JsonObject request, final ScriptResponse<Object> response) throws IOException, MessagingException {
		final String mailbox = string(request, "mailbox");
		String folder = string(request, "folder");
		String item = string(request, "item");
		final List<CommonExchangeMapping> found = new ArrayList<>();
		try (ZipFile zip = new ZipFile(database(request))) {
			// an item that is a sub-folder of the folder (by its id, or its name below the folder) is that folder, listed
			final String nested = item == null || folder == null || item.contains(FOLDER_SEPARATOR) ? item : folder + FOLDER_SEPARATOR + item;
			// Example: with mailbox alice, folder "Inbox" and item "Projects" give
			// "Inbox\Projects". If any entry starts with "alice/Inbox/Projects/", the request
			// lists that folder instead of reading an item.
			if (nested != null && zip.stream().anyMatch(e -> e.getName().startsWith(mailbox + "/" + nested.replace(FOLDER_SEPARATOR, "/") + "/"))) {
				folder = nested;
				item = null;
			}
			// With no folder the prefix is "alice/", the mailbox's top level; folder
			// "Inbox\Projects" gives "alice/Inbox/Projects/".
			final String prefix = mailbox + "/" + (folder == null ? "" : folder.replace(FOLDER_SEPARATOR, "/") + "/");
			if (item != null) {
				final ZipEntry entry = entry(zip, request);
				found.add(toItem(mailbox, folder, entry, message(zip, entry), true));
			} else {
				// Ignores case, so sub-folders whose names differ only in case are listed once,
				// under the spelling met first in name order.
				final TreeSet<String> folders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				for (final ZipEntry entry : zip.stream().filter(e -> e.getName().startsWith(prefix)).sorted((a, b) -> a.getName().compareTo(b.getName())).toList()) {
					final String rest = entry.getName().substring(prefix.length());
					// A deeper entry contributes only its first segment, the direct sub-folder.
					// Items are taken only when a folder is set, so .eml files at a mailbox's top
					// level are never listed.
					if (rest.contains("/")) {
						folders.add(rest.substring(0, rest.indexOf('/')));
					} else if (rest.toLowerCase(Locale.ROOT).endsWith(ITEM_EXTENSION) && folder != null) {
						final CommonExchangeMapping mapping = toItem(mailbox, folder, entry, message(zip, entry), false);
						// searchCondition filters items by subject only; sub-folders are listed
						// whatever the condition.
						if (matches(mapping.getSubject(), string(request, "searchCondition"))) {
							found.add(mapping);
						}
					}
				}
				int index = 0;
				for (final String child : folders) {
					final String id = folder == null ? child : folder + FOLDER_SEPARATOR + child;
					// Sub-folders go ahead of the items in case-insensitive name order. The id
					// joins the folder path with "\", so child Projects of Inbox gets
					// "Inbox\Projects".
					found.add(index++, new CommonExchangeMapping().setType(CommonExchangeMapping.TYPE.FOLDER).setIdentifier(id).setUuid(id)
							.setName(child).setPath(mailbox + "/" + id).setParentFolderPath(mailbox + (folder == null ? "" : "/" + folder))
							.setFolderType(Folder.TYPE.FOLDER));
				}
			}
		}
		// start is clamped into 0..size, and limit defaults to everything. Example: 12 results
		// with start 10 and limit 5 return results 10 and 11, with a total of 12.
		final int start = Math.max(0, Math.min(found.size(), number(request, "start", 0)));
		final int end = Math.min(found.size(), start + number(request, "limit", found.size()));
		response.getData().addAll(found.subList(start, end));
		response.setTotalDataCount(found.size());
	}

	private static CommonExchangeMapping toItem(final String mailbox, final String folder, final ZipEntry entry, final MimeMessage message,
			final boolean details) throws IOException, MessagingException {
		final String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
		final List<EmailAttachment> attachments = new ArrayList<>();
		// One-element holders, so the lambda below can record the body and its type.
		final String[] body = {null};
		final ExchangeConstants.BODY_TYPE[] bodyType = {ExchangeConstants.BODY_TYPE.TEXT};
		walk(message, part -> {
			// A part counts as an attachment when its disposition says so or when it has a file
			// name, which then also serves as its uuid.
			if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
				attachments.add(new EmailAttachment().setUuid(part.getFileName()).setName(part.getFileName()).setSize((long) part.getSize())
						.setContentType(part.getContentType()));
			} else if (body[0] == null && part.isMimeType("text/*")) {
				body[0] = String.valueOf(part.getContent());
				bodyType[0] = part.isMimeType("text/html") ? ExchangeConstants.BODY_TYPE.HTML : ExchangeConstants.BODY_TYPE.TEXT;
			}
		});
		// The path keeps the folder id's "\", as in "alice/Inbox\Projects/1.eml". Importance is
		// trimmed and upper-cased into the enum, and a value the enum lacks throws, failing the
		// script.
		final CommonExchangeMapping mapping = new CommonExchangeMapping().setType(CommonExchangeMapping.TYPE.MAIL).setIdentifier(name)
				.setName(message.getSubject()).setPath(mailbox + "/" + folder + "/" + name).setParentFolderPath(mailbox + "/" + folder)
				.setSize(entry.getSize()).setSubject(message.getSubject()).setFrom(addresses(message.getFrom()))
				.setTo(addresses(message.getRecipients(Message.RecipientType.TO)))
				.setTimestamp(message.getSentDate() == null ? null : message.getSentDate().getTime())
				.setAttachments(!attachments.isEmpty()).setImportance(message.getHeader("Importance", null) == null ? ExchangeConstants.IMPORTANCE.NORMAL
						: ExchangeConstants.IMPORTANCE.valueOf(message.getHeader("Importance", null).trim().toUpperCase(Locale.ROOT)));
		if (details) {
			mapping.setInfo(new CommonExchangeExtendedInfoMapping().setAttachments(attachments.toArray(new EmailAttachment[0])).setBody(body[0])
					.setBodyType(bodyType[0])
					.setCc(addresses(message.getRecipients(Message.RecipientType.CC))));
		}
		return mapping;
	}

	/**
	 * Copies the items of the request's paths (a mailbox, folder or item of a database of the recovery point) into the
	 * target mailbox of the server (the item's own mailbox when none is named), into the same folders.
	 */
	private static void recover(final File hostFolder, final JsonObject request) throws IOException {
		// Export is refused before anything is copied, and run reports this message as the
		// failure.
		if ("EXPORT".equals(string(request, "recoveryType"))) {
			throw new IOException("Export of Exchange items is not emulated; recover them to a mailbox");
		}
		for (final String path : strings(request, "paths")) {
			// Example: "D:/db/mail.edb/alice/Inbox\Projects/1.eml" gives database "D:/db/mail.edb"
			// and the parts alice, Inbox\Projects and 1.eml. Finding ".edb/" ignores case.
			final int index = path.toLowerCase(Locale.ROOT).indexOf(".edb/");
			if (index < 0) {
				throw new IOException("Incorrect path " + path);
			}
			final File database = RecoveryScripts.recoveryPointFile(strings(request, "volumes"), path.substring(0, index + 4));
			final String[] parts = path.substring(index + 5).replaceFirst("/$", "").split("/");
			// An empty or absent targetMailbox recovers into the mailbox of the same name as the
			// source.
			final String target = string(request, "targetMailbox") == null || string(request, "targetMailbox").isEmpty()
					? parts[0] : string(request, "targetMailbox");
			final File mailbox = new File(new File(hostFolder, "exchange"), target);
			// The target mailbox must already exist; only the folders inside it get created.
			if (!mailbox.isDirectory()) {
				throw new IOException("No mailbox " + target + " on the server");
			}
			// a folder named by its id (its path below the mailbox, "Inbox\Projects"), as the listing names it, is that folder
			String named = parts[0];
			// A part holding "\" is a full folder id and replaces every level after the mailbox,
			// so the example yields "alice/Inbox/Projects/1.eml".
			for (int i = 1; i < parts.length; i++) {
				named = parts[i].contains(FOLDER_SEPARATOR) ? parts[0] + "/" + parts[i].replace(FOLDER_SEPARATOR, "/") : named + "/" + parts[i];
			}
			final String selected = named;
			try (ZipFile zip = new ZipFile(database)) {
				// Matches the entry itself or anything below it, so a mailbox or folder brings
				// along all its items. Directory entries are skipped because folders come from the
				// file paths.
				final List<? extends ZipEntry> entries = zip.stream().filter(e -> !e.isDirectory()
						&& (e.getName().equals(selected) || e.getName().startsWith(selected + "/"))).toList();
				if (entries.isEmpty()) {
					throw new IOException("No item " + selected + " in the recovery point");
				}
				for (final ZipEntry entry : entries) {
					// Drops the source mailbox segment, so the item lands in the same folder path
					// under the target mailbox.
					File destination = new File(mailbox, entry.getName().substring(entry.getName().indexOf('/') + 1));
					// SKIP keeps an existing file and OVERWRITE replaces it. Any other value, an
					// absent one included, writes to the path RecoveryScripts.renamed returns.
					if (destination.exists() && "SKIP".equals(string(request, "overwriteBehaviour"))) {
						continue;
					}
					if (destination.exists() && !"OVERWRITE".equals(string(request, "overwriteBehaviour"))) {
						destination = RecoveryScripts.renamed(destination);
					}
					Files.createDirectories(destination.getParentFile().toPath());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	/**
	 * A mailbox is the first segment of an entry path containing "/", so entries at the archive
	 * root are not mailboxes.
	 */
	private static List<String> mailboxes(final File database) throws IOException {
		try (ZipFile zip = new ZipFile(database)) {
			return zip.stream().map(ZipEntry::getName).filter(n -> n.contains("/")).map(n -> n.substring(0, n.indexOf('/')))
					.distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
		}
	}

	/**
	 * A missing result or one that is not a file fails, naming the requested path.
	 */
	private static File database(final JsonObject request) throws IOException {
		final File database = RecoveryScripts.recoveryPointFile(strings(request, "volumes"), string(request, "database"));
		if (database == null || !database.isFile()) {
			throw new IOException("No Exchange database at " + string(request, "database"));
		}
		return database;
	}

	/**
	 * Builds "mailbox/folder/item" with the folder's "\" turned into "/", or "mailbox/item"
	 * without a folder, and looks that name up exactly.
	 */
	private static ZipEntry entry(final ZipFile zip, final JsonObject request) throws IOException {
		final String folder = string(request, "folder");
		final String name = string(request, "mailbox") + "/" + (folder == null ? "" : folder.replace(FOLDER_SEPARATOR, "/") + "/") + string(request, "item");
		final ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new IOException("No item " + name);
		}
		return entry;
	}

	/**
	 * The MimeMessage constructor reads the whole stream, so the message stays usable after the
	 * stream is closed.
	 */
	private static MimeMessage message(final ZipFile zip, final ZipEntry entry) throws IOException, MessagingException {
		try (InputStream in = zip.getInputStream(entry)) {
			return new MimeMessage(Session.getInstance(new Properties()), in);
		}
	}

	/**
	 * Returns the first leaf part whose file name equals name exactly, or null when no part
	 * matches or name is null.
	 */
	private static Part attachment(final Part message, final String name) throws IOException, MessagingException {
		final Part[] found = {null};
		walk(message, part -> {
			if (found[0] == null && name != null && name.equals(part.getFileName())) {
				found[0] = part;
			}
		});
		return found[0];
	}

	private interface PartVisitor {
		void visit(Part part) throws IOException, MessagingException;
	}

	/**
	 * Recurses depth first through multipart containers and hands only leaf parts to the visitor,
	 * in order.
	 */
	private static void walk(final Part part, final PartVisitor visitor) throws IOException, MessagingException {
		if (part.isMimeType("multipart/*")) {
			final Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				walk(multipart.getBodyPart(i), visitor);
			}
		} else {
			visitor.visit(part);
		}
	}

	private static String addresses(final Address[] addresses) {
		return addresses == null ? null : Arrays.stream(addresses).map(Address::toString).collect(Collectors.joining("; "));
	}

	/**
	 * A null or empty condition matches everything. Otherwise it is a case-insensitive substring
	 * test, which a null text never passes.
	 */
	private static boolean matches(final String text, final String condition) {
		return condition == null || condition.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(condition.toLowerCase(Locale.ROOT)));
	}

	/**
	 * An absent field and a JSON null both read as null.
	 */
	private static String string(final JsonObject request, final String name) {
		final JsonElement value = request.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/**
	 * A non-numeric value throws, which fails the script.
	 */
	private static int number(final JsonObject request, final String name, final int otherwise) {
		final JsonElement value = request.get(name);
		return value == null || value.isJsonNull() ? otherwise : value.getAsInt();
	}

	/**
	 * A missing or non-array field yields an empty list, so loops over it do nothing.
	 */
	private static List<String> strings(final JsonObject request, final String name) {
		final List<String> values = new ArrayList<>();
		if (request.get(name) != null && request.get(name).isJsonArray()) {
			request.getAsJsonArray(name).forEach(e -> values.add(e.getAsString()));
		}
		return values;
	}
}
