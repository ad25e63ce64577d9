package com.company.product.utils.clazz;

/**
 * Decides whether a class found by {@link ClassUtils#getClasses} is kept.
 */
public interface ClassFilter {

    Boolean isValidClass(Class clazz);
}
