package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.hibernate.HibernateUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.aop.TargetClassAware;

public class CommonUtils {


  private static final int NAMES_LIMIT = 100;
  private static final Object CREATE_FILE_LOCK = new Object();


  public static String getName(final @N Identifiable item) {
    return item == null ? null : item.getName();
  }

  public static Long getId(final @N Identifiable item) {
    return item == null ? null : item.getId();
  }

  public static Long[] extractIds(final List<? extends Identifiable> list) {
    if (list != null && !list.isEmpty()) {
      final Long[] result = new Long[list.size()];
      for (int i = 0; i < list.size(); i++) {
        result[i] = list.get(i).getId();
      }
      return result;
    }
    return CommonConstants.EMPTY_LONG;
  }


  public static List<Long> extractIdsToList(Collection<? extends Identifiable> list) {
    if (list != null && !list.isEmpty()) {
      final List<Long> result = new ArrayList<>(list.size());
      for (final Identifiable item : list) {
        result.add(item.getId());
      }
      return result;
    }
    return Collections.emptyList();
  }


  /**
   * Merges names of items into a comma-separated string of maximum size equal to {@link #NAMES_LIMIT} items.
   *
   * @param items to be processed to string
   * @return created string
   */
  public static String toNamesString(Collection<? extends Identifiable> items) {
    if (items != null && !items.isEmpty()) {
      List<String> names = items.stream()
                                .limit(NAMES_LIMIT)
                                .map(Identifiable::getName)
                                .collect(Collectors.toList());
      String joined = org.apache.commons.lang3.StringUtils.join(names, ", ");
      return items.size() > NAMES_LIMIT ? joined + ", ... and " + (items.size() - NAMES_LIMIT) + " more" : joined;
    }
    return "";
  }

  /**
   * Joins all items into a comma-separated string.
   *
   * @param items to be processed to string
   * @return created string
   */
  public static String toString(Collection items) {
    if (items != null && !items.isEmpty()) {
      return org.apache.commons.lang3.StringUtils.join(items, ", ");
    }
    return "";
  }

  public static String toStringCollection(Collection items) {
    if (items != null && !items.isEmpty()) {
      StringBuilder s = new StringBuilder("[");
      items.forEach((o) -> s.append(o.toString()));
      s.append("]");
      return s.toString();
    }
    return "";
  }



  public static void extractIdsToMap(final List<? extends Identifiable> source, final Map<Long, ? super Identifiable> target) {
    if (source != null && !source.isEmpty()) {
      for (final Identifiable item : source) {
        target.put(item.getId(), item);
      }
    }
  }

  public static List<String> extractNames(final List<? extends Identifiable> list) {
    if (list != null && !list.isEmpty()) {
      final List<String> result = new ArrayList<>(list.size());
      for (final Identifiable identifiable : list) {
        result.add(identifiable.getName());
      }
      return result;
    }
    return Collections.emptyList();
  }


  /**
   * Converts a local userdata path into a web path.
   *
   * @param localPath absolute path starting with userdata string
   * @return web path prefixed with /c in place of userdata, or null if localPath is null
   */
  public static String userdataToWebPath(final String localPath) {
    if (localPath == null) {
      return null;
    }
    String updatedLocalPath = localPath.replace("\\", "/");
    updatedLocalPath = org.apache.commons.lang3.StringUtils.removeStart(updatedLocalPath, "userdata");
    return "/c" + updatedLocalPath;
  }

  /**
   * Returns web path of static resource.
   *
   * @param tid       tenant id, may be null or empty
   * @param folder    static folder the resource lies in
   * @param localPath local path of the resource
   * @return web path in /c/static/folder/.. (prefixed with /t/tid when tid is given), or null if localPath is null
   */
  public static String userdataToWebPath2(final String tid, final String folder, final String localPath) {
    if (localPath == null) {
      return null;
    }
    String path = localPath;
    int start = path.indexOf(folder);
    if (start >= 0) {
      path = path.substring(start + folder.length());
    }
    if (path.startsWith("/")) {
      path = path.substring(1);
    } else if (path.startsWith("\\")) {
      path = path.substring(1);
    }
    if (tid != null && !tid.isEmpty()) {
      path = "/t/" + tid + "/c/static/" + folder + "/" + path;
    } else {
      path = "/c/static/" + folder + "/" + path;
    }
    return path;
  }

  /**
   * Append a character to the end of a string if it isn't already there
   * Eg src="blah", chr='\' results in "blah\", while src="blah\" results in "blah\"
   *
   * @param src src string
   * @param chr character
   * @return input string with chr appended if not already present
   */
  public static String appendIfNotPresent(String src, char chr) {
    if (src == null) {
      return null;
    } else if (src.isEmpty()) {
      return String.valueOf(chr);
    } else {
      return src.charAt(src.length() - 1) == chr ? src : src + chr;
    }
  }


  public static String firstNonEmpty(String... strings) {
    for (String str : strings) {
      if (!org.apache.commons.lang3.StringUtils.isEmpty(str)) {
        return str;
      }
    }

    return null;
  }

  public static <T extends IdentifiableUuid> Map<String, T> extractUuids(final Collection<T> collection) {
    final Map<String, T> extractedUuids = new HashMap<>(collection.size());
    for (final IdentifiableUuid uuidHolder : collection) {
      extractedUuids.put(uuidHolder.getUuid(), (T) uuidHolder);
    }
    return extractedUuids;
  }

  public static <T extends IdentifiableUuid> List<String> extractUuidsToList(final Collection<T> collection) {
    final List<String> extractedUuids = new ArrayList<>(collection.size());
    for (final IdentifiableUuid uuidHolder : collection) {
      extractedUuids.add(uuidHolder.getUuid());
    }
    return extractedUuids;
  }

  /**
   * Replaces all non ASCII characters with the one specified. Default is "";
   *
   * @param source      source string with non ASCII characters. Null not allowed!
   * @param replacement null allowed, empty string by default!
   */
  public static String replaceNonAsciiCharacters(final String source, final @N String replacement) {
    return source.replaceAll("[^\\x00-\\x7F]", replacement == null ? "" : replacement);
  }

  public static boolean containsIdentifiable(final Collection<? extends Identifiable> list, final Identifiable needle) {
    for (Identifiable identifiable : list) {
      if (identifiable.getId().equals(needle.getId())) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsAnyIdentifiable(final Collection<? extends Identifiable> list, final Collection<? extends Identifiable> needles) {
    for (Identifiable identifiable : list) {
      for (Identifiable needle : needles) {
        if (identifiable.getId().equals(needle.getId())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks if argument is an aop or hibernate proxy and tries to resolve target class behind it.
   *
   * @param object object to resolve the class of
   * @return real proxy target class or argument class if no proxy
   */
  public static Class resolveClass(final Object object) {
    if (object instanceof TargetClassAware) {
      return ((TargetClassAware) object).getTargetClass();
    }else if (object instanceof HibernateProxy) {
      final HibernateProxy proxy = (HibernateProxy) object;
      LazyInitializer li = proxy.getHibernateLazyInitializer();
      return li.isUninitialized() && li.getSession() == null ? li.getPersistentClass() : li.getImplementation().getClass();
    } else {
      return object.getClass();
    }
  }

  public static CommonConstants.CLOCK_FORMAT getDefaultClockFormat() {
    return CommonConstants.CLOCK_FORMAT.CLOCK_24_HOUR;
  }

  public static CommonConstants.SHORT_DATE_FORMAT getDefaultShortDateFormat() {
    return CommonConstants.SHORT_DATE_FORMAT.DATESHORT4;
  }

  public static CommonConstants.LONG_DATE_FORMAT getDefaultLongDateFormat() {
    return CommonConstants.LONG_DATE_FORMAT.DATELONG2;
  }

  public static CommonConstants.FIRST_DAY_OF_WEEK getDefaultFirstDayOfWeek() {
    return CommonConstants.FIRST_DAY_OF_WEEK.MONDAY;
  }

  public static CommonConstants.DECIMAL_SYMBOL getDefaultDecimalSymbol() {
    final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
    final DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
    final char decimalSeparator = symbols.getDecimalSeparator();
    return '.' == decimalSeparator ? CommonConstants.DECIMAL_SYMBOL.DOT : CommonConstants.DECIMAL_SYMBOL.COMMA;
  }

  /**
   * Returns the {@link DiscoveryItem} of the given item or of its top-most parent.
   *
   * @param inventoryItem the inventory item to get the discovery item from
   * @return {@link DiscoveryItem} of top-most parent
   */
  public static DiscoveryItem getDiscoveryItem(final Hierarchical inventoryItem) {
    Hierarchical parent = inventoryItem;
    if (parent instanceof DiscoveryItemAware) {
      return ((DiscoveryItemAware) parent).getDiscoveryItem();
    }

    while (parent.getParent() != null) {
      parent = parent.getParent();
    }

    if (parent instanceof DiscoveryItemAware) {
      return ((DiscoveryItemAware) parent).getDiscoveryItem();
    } else if (parent instanceof DiscoveryItem) {
      return (DiscoveryItem) parent;
    }

    return null;
  }

  /**
   * Create unique file in the specified folder.
   *
   * @param folder    where the file is created
   * @param name      name of the file
   * @param extension extension (includes a dot)
   * @return {@link File}
   */
  public static File createUniqueFile(final File folder, final String name, final String extension) throws IOException {
    File targetFile = new File(folder, name + extension);
    synchronized (CREATE_FILE_LOCK) {
      if (targetFile.exists() || !targetFile.createNewFile()) {
        for (int i = 1; i <= NAMES_LIMIT; i++) {
          final String targetName = name + "[" + i + "]" + extension;
          targetFile = new File(folder, targetName);
          if (!targetFile.exists() && targetFile.createNewFile()) {
            return targetFile;
          }
        }
        targetFile = new File(folder, name + "[" + UUID.randomUUID() + "]" + extension);
        targetFile.createNewFile();
        return targetFile;
      }
    }

    return targetFile;
  }

  /**
   * Returns true if potentialParent is truly parent of potentialChild.
   */
  public static boolean isParentOf(Hierarchical potentialParent, Hierarchical potentialChild) {
    Hierarchical current = potentialChild;

    while (current.getParent() != null) {
      current = current.getParent();
      if (current.getClass().equals(potentialParent.getClass()) && ((Identifiable)current).getId().equals(((Identifiable)potentialParent).getId())) {
        return true;
      }
    }
    return false;
  }

  public static void setupDatabaseEncryptionPassword() {
    final UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
    final String key = userdataSettingsService.getValue("database.encryption.key");
    if (key == null || key.isEmpty()) {
      throw new IllegalArgumentException("database.encryption.key was NOT found in the config.properties file. It is required to decrypt the existing database fields.");
    } else {
      System.setProperty("database.encryption.key", new String(Base64.decodeBase64(key), StandardCharsets.UTF_8));
    }
  }

  public static boolean existResource(String resource) {
    return Thread.currentThread().getContextClassLoader().getResource(resource) != null;
  }

  public static String getNoneOnEmptyName(final Identifiable item) {
    return com.company.product.services.i18n.RenderingUtils.prettyEmpty(item, "common.none");
  }

  public static String getNoneOnEmpty(final String text) {
    return text == null || text.length() == 0 ? Lang.get("common.none") : text;
  }

  public static String getNoneOnEmpty1(final @N String text) {
    return text == null || text.isEmpty() ? Lang.get("common.none") : text;
  }

  public static Set<String> getParents(final Hierarchical inventoryItem) {
    final Set<String> parents = new HashSet<>();
    for (Hierarchical parent = inventoryItem.getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof Identifiable) {
        final String vid = InventoryTypeService.toVid((Identifiable) parent);
        parents.add(vid);
      }
    }
    return parents;
  }

  public static void deleteIfExists(File file, Alerter alerter) {
    try {
      Files.deleteIfExists(Paths.get(file.getPath()));
    } catch(Throwable t) {
      alerter.l7warn("common.error.delete.file.failed", file.getName());
      alerter.error(t);
    }
  }

  public static EntranceCredentials getEntranceCredentials(final Credential credential) {
    final EntranceCredentials cred;
    if (Objects.isNull(credential.getPrivateKey())) {
      cred = new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword());
    } else {
      cred = new LinuxPkiCredentials(credential.getPrivateKey(), credential.getUsername(), credential.getPassword());
    }
    return cred;
  }

  public static String getFirstOrNull(Collection<String> items) {
    return items != null && !items.isEmpty() ? items.iterator().next() : null;
  }

  public static List<String> getItemList(String itemString) {
    if (itemString == null || itemString.isEmpty()) {
      return Collections.emptyList();
    }
    return new ArrayList<>(Arrays.asList(itemString.split(",")));
  }

  public static String getItemString(Collection<String> itemList) {
    if (itemList == null) {
      return "";
    }
    return String.join(",", itemList);
  }

  public static String createUserAgentString() {
    final ProductVersion productVersion = VersionService.getProductVersion();
    return productVersion.getProductAcronymName() + "_" + productVersion.getVersion();
  }

  public static double roundDecimal(double value, int places) {
    if (places < 0) {
      throw new IllegalArgumentException();
    }

    BigDecimal bd = BigDecimal.valueOf(value);
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  public static Map<String, Integer> getColumnAliasToIndex(String[] aliases) {
    return IntStream.range(0, aliases.length)
            .boxed()
            .collect(Collectors.toMap(i -> aliases[i], Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
  }

  public static Object toOrdinal(Object value) {
    if (value instanceof Enum) {
      return ((Enum<?>) value).ordinal();
    } else if (value instanceof Object[] && ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof Enum) {
      Object[] converted = new Object[((Object[]) value).length];
      for (int i = 0; i < ((Object[]) value).length; i++) {
        converted[i] = ((Enum<?>) ((Object[]) value)[i]).ordinal();
      }
      return converted;
    } else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Enum) {
      List converted = new ArrayList(((List<?>) value).size());
      for (int i = 0; i < ((List<?>) value).size(); i++) {
        converted.add(((Enum<?>) ((List<?>) value).get(i)).ordinal());
      }
      return converted;
    }
    return value;
  }

  /**
   * Password must have minimum length of 8 and a maximum of 511 characters,
   * consisting of various combinations of the following:
   * - Uppercase letters (A-Z)
   * - Lowercase letters (a-z)
   * - Numbers (0-9)
   * - Symbols (non-alphanumeric characters of the ASCII character set 0x21 to 0x7E)
   * [!"#$%&'()*+,-./:;<=>?@[\]^_`{|}~]
   */
  public static boolean isPasswordValid(String password) {
     if (!VersionService.isProductionMode()) {
       return true;
     }
    // specific password that can be used for initial database seed
    if ("$FAKE_PASSWORD$".equals(password)) {
      return true;
    }

    String passwordPattern = "^(?=[\\x20-\\x7E]{8,511}$)(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E])[\\x20-\\x7E]+$";
    return password != null && password.matches(passwordPattern);
  }

  public static boolean isPostgres(SessionFactory sessionFactory){
    return sessionFactory.getCurrentSession().doReturningWork(HibernateUtils::isPostgres);
  }

}
