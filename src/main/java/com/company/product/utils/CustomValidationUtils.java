/*
 * Validation guards that throw IllegalArgumentException with the localized text of errorMsg and
 * its parameters when a check fails. assertExactType compares against the class resolved behind
 * any proxy; assertExists needs a non-null, well-formed vid that InventoryUtils.get resolves to an
 * object.
 */
package com.company.product.utils;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.inventory.core.InventoryUtils;

public class CustomValidationUtils {

  public static void assertExactType(Object value, Class clazz, String errorMsg, Object... msgParameters) {
    // Uses exact class equality, so a subclass instance fails, and null always fails.
    if (value == null || !clazz.equals(CommonUtils.resolveClass(value))) {
      throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
    }
  }

  // checks if vid string represents a real entity
  public static void assertExists(GenericResolver gr, String vid, String errorMsg, Object... msgParameters) {
    if (vid == null) {
      throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
    }
    // check if vid format is valid
    if (!ValidationUtils.isValidVid(vid)) {
      throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
    }
    // get object based on vid
    Object item = InventoryUtils.get(gr, vid);
    if (item == null) {
      throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
    }
  }

}
