package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.mail2.core.EmailException;
import org.apache.commons.mail2.jakarta.HtmlEmail;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtils {

  private static final String MEDIA_ALL = "media=\"all\"";
  private static final String MEDIA_SCREEN = "media=\"screen\"";


  /**
   * Inlines the linked stylesheets (media all or screen) into the style attributes of the matching elements.
   *
   * @param html       HTML to process
   * @param prefixPath local path prefix used to locate the stylesheet files
   * @return html with inlined styles, or the input if no stylesheet is linked
   */
  public static String embedStylesheets(String html, String prefixPath) throws IOException {

    // fix css stylesheet links: embed into html code itself
    String mergedStylesheets = mergeStylesheets(prefixPath, html);
    // return early if no stylesheets included
    if (mergedStylesheets.isEmpty()) {
      return html;
    }
    // embed merged stylesheets right after the body tag
    int bodyStart = html.indexOf("<body");
    int insertAt = bodyStart < 0 ? 0 : html.indexOf(">", bodyStart) + 1;
    html = html.substring(0, insertAt)
      + "<style>"
      + mergedStylesheets
      + "</style>"
      + html.substring(insertAt);

    final Document doc = Jsoup.parse(html);

    // loop through all styles and merge their rules into elements
    final String style = "style";
    final Elements els = doc.select(style);
    for (Element e : els) {
      String styleRules = e.getAllElements().getFirst().data().replaceAll("\n", "").trim();
      String delims = "{}";
      StringTokenizer st = new StringTokenizer(styleRules, delims);

      while (st.countTokens() > 1) {
        String selector = st.nextToken();
        String properties = st.nextToken();

        String trimmedSelector = selector.trim();
        if (trimmedSelector.startsWith("/*")) {
          // skip comment at the beginning
          trimmedSelector = trimmedSelector.substring(trimmedSelector.indexOf("*/") + 2);
        }

        if (trimmedSelector.startsWith("@") || trimmedSelector.startsWith("content:") ||
            trimmedSelector.endsWith(":after") || trimmedSelector.endsWith(":before")) {
          continue; // ignored
        }

        Elements selectedElements = doc.select(trimmedSelector);
        for (Element selElem : selectedElements) {
          String oldProperties = selElem.attr(style);
          selElem.attr(style, oldProperties.isEmpty()
                              ? properties
                              : concatenateProperties(oldProperties, properties));
        }
      }
      e.remove();
    }

    return doc.toString();
  }

  private static String mergeStylesheets(String prefixPath, String html) throws IOException {
    String merged = "";
    int cssStart = 0;
    while ((cssStart = html.indexOf("<link rel=\"stylesheet\"", cssStart + 1)) >= 0) {
      int cssEnd = html.indexOf(">", cssStart);
      String linkRelDefinition = html.substring(cssStart, cssEnd + 1);
      if (linkRelDefinition.contains(MEDIA_ALL) || linkRelDefinition.contains(MEDIA_SCREEN)) {
        int hrefStart = html.indexOf("href", cssStart) + 6;
        if (hrefStart >= 0) {
          String fileName = html.substring(hrefStart, html.indexOf("\"", hrefStart));
          merged += org.apache.commons.io.FileUtils.readFileToString(new File(prefixPath + fileName), Charset.defaultCharset()) + "\r\n";
        }
      }
    }
    return merged;
  }

  private static String concatenateProperties(String oldProp, String newProp) {
    oldProp = oldProp.trim();
    if (!newProp.endsWith(";")) {
      newProp += ";";
    }
    return newProp + oldProp;
  }


  public static String embedImages(String html, HtmlEmail email, String prefixPath) throws IOException, EmailException {
    // patterns to find image/url paths in html
    Pattern urlPattern = Pattern.compile("(url\\([\"']{0,1})(\\S+?)([\"']{0,1}\\))");
    Pattern imgPattern = Pattern.compile("(<img.+?src=[\"']{1})(\\S+?)([\"']{1})");
    Pattern backgroundPattern = Pattern.compile("(<.+?background=[\"']{1})(\\S+?)([\"']{1})");

    Matcher urlMatcher = urlPattern.matcher(html);
    while (urlMatcher.find()) {
      String name = urlMatcher.group(2);

      File f = getFile(name, prefixPath);
      if (f.canRead()) {
        String cid = email.embed(f.getCanonicalFile(), f.getName());
        html = html.replace(urlMatcher.group(), urlMatcher.group(1) + "cid:" + cid + urlMatcher.group(3));
      }
    }
    Matcher imgMatcher = imgPattern.matcher(html);
    while (imgMatcher.find()) {
      String name = imgMatcher.group(2);

      File f = getFile(name, prefixPath);
      if (f.canRead()) {
        String cid = email.embed(f.getCanonicalFile(), f.getName());
        html = html.replace(imgMatcher.group(), imgMatcher.group(1) + "cid:" + cid + imgMatcher.group(3));
      }
    }
    Matcher backgroundMatcher = backgroundPattern.matcher(html);
    while (backgroundMatcher.find()) {
      String name = backgroundMatcher.group(2);

      File f = getFile(name, prefixPath);
      if (f.canRead()) {
        String cid = email.embed(f.getCanonicalFile(), f.getName());
        html = html.replace(backgroundMatcher.group(), backgroundMatcher.group(1) + "cid:" + cid + backgroundMatcher.group(3));
      }
    }

    return html;
  }

  /**
   * Result of {@link #embedImages(String, String)}.
   *
   * @param html     after CID replacements
   * @param cidToFile cid values and corresponding files (key - cid, value - file object)
   */
  public record EmbeddedResult(String html, Map<String,File> cidToFile){}

  /**
   * Prepares HTML for CID and fix local image links.
   *
   * @param html  HTML representation of the report
   * @param prefixPath local path prefix used to prepend before image reference
   * @return html with updated paths
   * @throws IOException if there is an IO error while manipulating the paths or ref is not proper
   */
  public static EmbeddedResult embedImages(String html, String prefixPath) throws IOException {
    Map<String,File> cidToFile = new HashMap<>();

    // patterns to find image/url path in html
    Pattern urlPattern = Pattern.compile("(url\\([\"']{0,1})(\\S+?)([\"']{0,1}\\))");
    Pattern  imgPattern = Pattern.compile("(<img.+?src=[\"'])(\\S+?)([\"'])");
    Pattern backgroundPattern = Pattern.compile("(<.+?background=[\"'])(\\S+?)([\"'])");

    Matcher urlMatcher = urlPattern.matcher(html);
    while (urlMatcher.find()) {
      String path = urlMatcher.group(2);
      File f = getFile(path, prefixPath);
      if (f != null && f.canRead()) {
        String cid = generateCid(f.getName());
        cidToFile.put(cid, f);
        html = html.replace(urlMatcher.group(), urlMatcher.group(1) + "cid:" + cid + urlMatcher.group(3));
      }
    }

    Matcher imgMatcher = imgPattern.matcher(html);
    while (imgMatcher.find()) {
      String path = imgMatcher.group(2);
      File f = getFile(path, prefixPath);
      if (f != null && f.canRead()) {
        String cid = generateCid(f.getName());
        cidToFile.put(cid, f);
        html = html.replace(imgMatcher.group(), imgMatcher.group(1) + "cid:" + cid + imgMatcher.group(3));
      }
    }

    Matcher backgroundMatcher = backgroundPattern.matcher(html);
    while (backgroundMatcher.find()) {
      String path = backgroundMatcher.group(2);
      File f = getFile(path, prefixPath);
      if (f != null && f.canRead()) {
        String cid = generateCid(f.getName());
        cidToFile.put(cid, f);
        html = html.replace(backgroundMatcher.group(), backgroundMatcher.group(1) + "cid:" + cid + backgroundMatcher.group(3));
      }
    }

    return new EmbeddedResult(html, cidToFile);
  }

  /**
   * Generates unique content-ID for local resources.
   *
   * @param customId to use with cid before generating its uuid
   * @return cid
   */
  public static String generateCid(String customId) {
    customId = customId.replaceAll("[^a-zA-Z0-9]", "_");

    // generate a new uuid for the name
    return customId + "_" + UUID.randomUUID();
  }

  // Returned file might not exist or be readable.
  private static File getFile(String path, String prefixPath) throws MalformedURLException {
    String pathname;
    if (path.startsWith("file:")) { //if file URL then handle it
      pathname = new URL(StringEscapeUtils.unescapeHtml4(URLDecoder.decode(path, StandardCharsets.UTF_8))).getFile();
    } else {
      pathname = prefixPath + path;
    }

    return new File(pathname);
  }

  public static String spanRed(String text) {
    return "<span style='color:red'>" + text + "</span>";
  }

  public static String spanYellow(String text) {
    return "<span style='color:#CCBB0A'>" + text + "</span>";
  }

  public static String spanGrey(String text) {
    return "<span style='color:grey'>" + text + "</span>";
  }
}
