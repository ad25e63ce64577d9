package com.company.product.services.job.management.core.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A host (hypervisor host, physical machine...) that the source objects of a job run on, as the
 * licence counts it: its identifier, its CPU socket count and when that was last seen.
 * Two infos of the same host are equal, whatever their counts.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(of = "identifier")
public class JobHostInfo {

    private LicensedUnitIdentifier identifier;

    private Integer socketCount;

    private DateTime lastUpdate;
}
