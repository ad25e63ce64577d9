/*
 * Records which licensed units each job or monitoring entry uses, keyed by a Long id, with one map
 * per unit kind plus a NAS map whose records carry their own identifier. The maps are final and
 * start empty; callers fill them through the Lombok getters. mapsToInspect lists the eleven
 * identifier maps in a fixed order so a CollectClosure can visit them. jobToNas is visited
 * separately because its element type differs. copyOf and the workload view build new maps and
 * lists from these.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class UsageInfo {

    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm                   = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHost                 = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr             = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHostForRtr           = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToEc2Instance          = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalServer       = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalWorkstation  = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOffice365User        = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOracleDatabase       = new HashMap<>();

    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToVm            = new HashMap<>();
    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToHost          = new HashMap<>();

    private final Map<Long, Collection<UsedNasInfo>>            jobToNas                  = new HashMap<>();

    /**
     * Holds the same map objects as the fields, so entries added later are seen by traversal; each
     * instance, including one made by copyOf, lists its own maps.
     */
    private final List<Map<Long, Collection<LicensedUnitIdentifier>>> mapsToInspect       = CollectionUtils.arl( jobToVm, jobToHost, jobToVmForRtr, jobToHostForRtr, jobToEc2Instance, jobToPhysicalServer, jobToPhysicalWorkstation, jobToOffice365User, jobToOracleDatabase, monitoringToVm, monitoringToHost );

    public List<LicensedUnitIdentifier> getAllLicensedUnitIdentifiers() {
	// 500 is only the starting capacity. Identifiers used by several jobs or maps appear once per
	// occurrence, since nothing removes duplicates.
	final List<LicensedUnitIdentifier> result = new ArrayList<>( 500 );

	getAllLicensedUnitIdentifiers( new CollectClosure() {

	    @Override
	    public void collect( final Map<Long, Collection<LicensedUnitIdentifier>> map ) {
		addAllItems( map, result );
	    }

	    @Override
	    public void collectNas( final Map<Long, Collection<UsedNasInfo>> map ) {
		// Each UsedNasInfo in each job's collection adds its identifier, so a NAS listed under two
		// jobs is added twice.
		for ( final Collection<UsedNasInfo> items : map.values() ) {
		    for ( final UsedNasInfo item : items ) {
			result.add( item.identifier() );
		    }
		}
	    }
	} );

	return result;
    }

    /**
     * Calls collect once per map in mapsToInspect order, then collectNas once with jobToNas, so a
     * closure always sees NAS entries last.
     */
    public void getAllLicensedUnitIdentifiers( final CollectClosure collectClosure ) {
	mapsToInspect.forEach( collectClosure::collect );
	collectClosure.collectNas( jobToNas );
    }

    private void addAllItems( final Map<Long, Collection<LicensedUnitIdentifier>> source, final List<LicensedUnitIdentifier> target ) {
	for ( final Collection<LicensedUnitIdentifier> items : source.values() ) {
	    target.addAll( items );
	}
    }

    /**
     * Visitor for getAllLicensedUnitIdentifiers; each call receives the live field map, not a
     * copy.
     */
    public interface CollectClosure {

	void collect( Map<Long, Collection<LicensedUnitIdentifier>> map );

	void collectNas( Map<Long, Collection<UsedNasInfo>> map );
    }

    /**
     * Returns null for null input. Each list is copied into a new ArrayList, so changing the
     * copy's maps or lists leaves the source intact, but the identifiers and UsedNasInfo records
     * are shared.
     */
    public static UsageInfo copyOf( final UsageInfo someUi ) {
	if ( someUi == null ) { return null; }

	final UsageInfo ui = new UsageInfo();

	for ( final Long jobId : someUi.jobToVm.keySet() ) {
	    ui.jobToVm.put( jobId, new ArrayList<>( someUi.jobToVm.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToHost.keySet() ) {
	    ui.jobToHost.put( jobId, new ArrayList<>( someUi.jobToHost.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToVmForRtr.keySet() ) {
	    ui.jobToVmForRtr.put( jobId, new ArrayList<>( someUi.jobToVmForRtr.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToHostForRtr.keySet() ) {
	    ui.jobToHostForRtr.put( jobId, new ArrayList<>( someUi.jobToHostForRtr.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToEc2Instance.keySet() ) {
	    ui.jobToEc2Instance.put( jobId, new ArrayList<>( someUi.jobToEc2Instance.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToPhysicalServer.keySet() ) {
	    ui.jobToPhysicalServer.put( jobId, new ArrayList<>( someUi.jobToPhysicalServer.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToPhysicalWorkstation.keySet() ) {
	    ui.jobToPhysicalWorkstation.put( jobId, new ArrayList<>( someUi.jobToPhysicalWorkstation.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToOffice365User.keySet() ) {
	    ui.jobToOffice365User.put( jobId, new ArrayList<>( someUi.jobToOffice365User.get( jobId ) ) );
	}

	for ( final Long jobId : someUi.jobToOracleDatabase.keySet() ) {
	    ui.jobToOracleDatabase.put( jobId, new ArrayList<>( someUi.jobToOracleDatabase.get( jobId ) ) );
	}

	for ( final Long id : someUi.monitoringToHost.keySet() ) {
	    ui.monitoringToHost.put( id, new ArrayList<>( someUi.monitoringToHost.get( id ) ) );
	}

	for ( final Long id : someUi.monitoringToVm.keySet() ) {
	    ui.monitoringToVm.put( id, new ArrayList<>( someUi.monitoringToVm.get( id ) ) );
	}

	for ( final Long jobId : someUi.jobToNas.keySet() ) {
	    ui.jobToNas.put( jobId, new ArrayList<>( someUi.jobToNas.get( jobId ) ) );
	}

	return ui;

    }

    /**
     * Builds a new map from the VM, EC2, physical server and Oracle database maps, in that order,
     * with fresh list copies. put replaces rather than merges, so a job id in several maps keeps
     * only the last map's list. For example, a job with 2 VMs and 1 server ends up with just the
     * server's list.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToWorkloadsIgnorePhysicalWorkstations() {
	final Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloads = new HashMap<>();

	for ( final Long jobId : jobToVm.keySet() ) {
	    jobToWorkloads.put( jobId, new ArrayList<>( jobToVm.get( jobId ) ) );
	}

	for ( final Long jobId : jobToEc2Instance.keySet() ) {
	    jobToWorkloads.put( jobId, new ArrayList<>( jobToEc2Instance.get( jobId ) ) );
	}

	for ( final Long jobId : jobToPhysicalServer.keySet() ) {
	    jobToWorkloads.put( jobId, new ArrayList<>( jobToPhysicalServer.get( jobId ) ) );
	}

	for ( final Long jobId : jobToOracleDatabase.keySet() ) {
	    jobToWorkloads.put( jobId, new ArrayList<>( jobToOracleDatabase.get( jobId ) ) );
	}

	return jobToWorkloads;
    }

}
