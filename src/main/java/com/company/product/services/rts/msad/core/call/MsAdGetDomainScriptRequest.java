package com.company.product.services.rts.msad.core.call;

/**
 * The parameters of the script reading the domain of an Active Directory database found in a mounted
 * backup.
 */
public class MsAdGetDomainScriptRequest extends MsAdScriptRequest<MsAdGetDomainScriptRequest> {
}
