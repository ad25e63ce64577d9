package com.company.product.utils.tomcat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and edits the certificate declaration ({@code <SSLHostConfig><Certificate .../>}) of an Apache Tomcat
 * server configuration file (tomcat/conf/server-*.xml).
 */
public final class TomcatSslConfigEditor {

    public static final String CERTIFICATE_ELEMENT = "Certificate";
    public static final String CHAIN_FILE_ATTRIBUTE = "certificateChainFile";
    public static final String KEY_PASSWORD_ATTRIBUTE = "certificateKeyPassword";
    public static final String KEYSTORE_PASSWORD_ATTRIBUTE = "certificateKeystorePassword";

    private TomcatSslConfigEditor() {
    }

    /**
     * Sets the intermediate CA chain file of the certificate ({@code certificateChainFile}, relative to the Tomcat
     * folder) or, for null, removes it. The file is rewritten only when the value changes.
     *
     * @param required a missing file or certificate declaration is an error (else nothing is done)
     * @return whether the file was changed
     */
    public static boolean applyChainFile(File xmlConfig, String chainFileRelative, boolean required) throws Exception {
        if (!xmlConfig.isFile()) {
            if (required) {
                throw new IOException("Tomcat configuration not found: " + xmlConfig.getAbsolutePath());
            }
            return false;
        }
        Document document = parse(xmlConfig);
        Element certificate = findCertificate(document);
        if (certificate == null) {
            if (required) {
                throw new IOException("No <Certificate> declaration in " + xmlConfig.getAbsolutePath());
            }
            return false;
        }
        String current = certificate.hasAttribute(CHAIN_FILE_ATTRIBUTE) ? certificate.getAttribute(CHAIN_FILE_ATTRIBUTE) : null;
        if (chainFileRelative == null ? current == null : chainFileRelative.equals(current)) {
            return false;
        }
        if (chainFileRelative == null) {
            certificate.removeAttribute(CHAIN_FILE_ATTRIBUTE);
        } else {
            certificate.setAttribute(CHAIN_FILE_ATTRIBUTE, chainFileRelative);
        }
        write(document, xmlConfig);
        return true;
    }

    /**
     * The password of the certificate's private key (or of its keystore), null when none is declared.
     */
    public static String getKeyPassword(File xmlConfig) throws Exception {
        if (!xmlConfig.isFile()) {
            return null;
        }
        Element certificate = findCertificate(parse(xmlConfig));
        if (certificate == null) {
            return null;
        }
        if (certificate.hasAttribute(KEY_PASSWORD_ATTRIBUTE)) {
            return certificate.getAttribute(KEY_PASSWORD_ATTRIBUTE);
        }
        return certificate.hasAttribute(KEYSTORE_PASSWORD_ATTRIBUTE) ? certificate.getAttribute(KEYSTORE_PASSWORD_ATTRIBUTE) : null;
    }

    /**
     * An attribute of the certificate declaration, null when absent.
     */
    public static String getCertificateAttribute(File xmlConfig, String attribute) throws Exception {
        if (!xmlConfig.isFile()) {
            return null;
        }
        Element certificate = findCertificate(parse(xmlConfig));
        return certificate != null && certificate.hasAttribute(attribute) ? certificate.getAttribute(attribute) : null;
    }

    private static Element findCertificate(Document document) {
        NodeList list = document.getElementsByTagName(CERTIFICATE_ELEMENT);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static Document parse(File xmlConfig) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(xmlConfig);
    }

    /**
     * Writes through a temporary file that replaces the configuration, so a failure leaves the old file.
     */
    private static void write(Document document, File xmlConfig) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        File tmp = new File(xmlConfig.getAbsolutePath() + ".tmp");
        transformer.transform(new DOMSource(document), new StreamResult(tmp));
        Files.move(tmp.toPath(), xmlConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
