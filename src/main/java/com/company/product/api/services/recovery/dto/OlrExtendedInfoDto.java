package com.company.product.api.services.recovery.dto;

/**
 * The details of an application item (a mail's body and recipients, a contact's card, a directory
 * object's properties, a record's values) shown when the item is opened.
 */
public abstract class OlrExtendedInfoDto {
}
