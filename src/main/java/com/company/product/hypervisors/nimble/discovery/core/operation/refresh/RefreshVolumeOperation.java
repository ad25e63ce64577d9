/*
 * Synchronizes the stored volume records of one discovery item with the volumes the array's API
 * reports. run saves the item and an API accessor built from its host, port and credentials into
 * fields. It then fetches full data for every listed volume and splits the results by API volume
 * id into unknown and already-stored volumes, copying API fields onto both. Stored volumes that
 * are no longer reported are deleted and the rest are saved. The helper methods read those two
 * fields, so they only work after run has set them, and one instance serves one run at a time.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.RefreshProgressStatus;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshVolumeOperation {

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter<EventConstants.SOURCE> alerter;

  @Autowired
  private GenericResolver genericResolver;

  @Autowired
  private NimbleApiAccessorFactory accessorFactory;

  /**
   * Set at the start of each run; getVolumesWithDetailData reads it for the list call and for
   * every per-volume call.
   */
  private NimbleApiAccessor apiAccessor;

  /**
   * Set at the start of each run; getExistingVolumes queries by it and map links every new or
   * updated volume to it.
   */
  private HpeNimbleDiscoveryItem discoveryItem;

  public RefreshVolumeOperation(
      @Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
      GenericResolver genericResolver,
      NimbleApiAccessorFactory accessorFactory) {

    this.alerter = alerter;
    this.genericResolver = genericResolver;
    this.accessorFactory = accessorFactory;
  }

  public List<HpeNimbleVolume> run(
      HpeNimbleDiscoveryItem discoveryItemParam, ProgressListener progressListener) {

    // Both fields must be set before any helper runs, because the helpers take no item or accessor
    // parameter.
    discoveryItem = discoveryItemParam;
    apiAccessor = getApiAccessor(discoveryItem);

    alerter.l7info(
        getPrefixedOptions(discoveryItem),
        "hpe.nimble.services.volume.start",
        discoveryItem.getDeviceTypeName(),
        discoveryItem.getName());

    progressListener.report(RefreshProgressStatus.REFRESH_VOLUME.getPercent());

    List<HpeNimbleApiVolumeDto> apiVolumes = getVolumesWithDetailData();

    alerter.l7info(
        getPrefixedOptions(discoveryItem),
        "hpe.nimble.services.accessor.dump",
        discoveryItem.getName(),
        discoveryItem.getDeviceTypeName(),
        apiVolumes.toString());

    // Keyed by API volume id so API records can be matched to stored entities; Collectors.toMap
    // throws IllegalStateException if two stored volumes share one API id.
    Map<String, HpeNimbleVolume> existingVolumes = getExistingVolumes();

    List<HpeNimbleVolume> newVolumes = getNewNimbleVolume(apiVolumes, existingVolumes);
    List<HpeNimbleVolume> updateVolumes = updateExistingVolume(apiVolumes, existingVolumes);
    // Compares database ids: if the stored volumes are A(id 5) and B(id 6) and the API returns A
    // and C, then new is [C], update is [A] and out-of-date is [6].
    List<Long> outOfDateVolumeIds =
        findOutOfDateVolumeIds(updateVolumes, existingVolumes.values().stream());
    List<HpeNimbleVolume> latestVolumes =
        Stream.of(newVolumes, updateVolumes).flatMap(Collection::stream).collect(Collectors.toList());
    // The remove call is skipped when nothing is stale, so an empty id list is never passed to the
    // resolver.
    if (outOfDateVolumeIds.size() > 0) {
      genericResolver.remove(HpeNimbleVolume.class, outOfDateVolumeIds);
    }
    // New and updated volumes are saved in one call; updated ones are the same stored entities,
    // changed in place.
    genericResolver.save(latestVolumes);

    alerter.l7info(
        getPrefixedOptions(discoveryItem),
        "hpe.nimble.services.volume.end",
        discoveryItem.getName(),
        discoveryItem.getDeviceTypeName(),
        latestVolumes.toString());
    return latestVolumes;
  }

  private NimbleApiAccessor getApiAccessor(final HpeNimbleDiscoveryItem discoveryItem) {
    HpeNimbleServerDto serverDto =
        new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
    HpeNimbleUserDto userDto =
        new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
    return accessorFactory.getNimbleApiAccessor(serverDto, userDto);
  }

  /**
   * Reuses and mutates the stored entity for each API volume whose id is already known, so its
   * database id is kept and it is not dropped as out of date.
   */
  private List<HpeNimbleVolume> updateExistingVolume(
      final List<HpeNimbleApiVolumeDto> apiVolumes,
      final Map<String, HpeNimbleVolume> existingVolumes) {
    return apiVolumes
        .stream()
        .filter(apiVolume -> existingVolumes.containsKey(apiVolume.getId()))
        .map(
            apiVolume -> {
              HpeNimbleVolume existingVolume = existingVolumes.get(apiVolume.getId());
              map(existingVolume, apiVolume);
              return existingVolume;
            })
        .collect(Collectors.toList());
  }

  /**
   * Builds a fresh, unsaved entity for each API volume whose id is not in the stored map.
   */
  private List<HpeNimbleVolume> getNewNimbleVolume(
      final List<HpeNimbleApiVolumeDto> apiVolumes,
      final Map<String, HpeNimbleVolume> existingVolumes) {
    return apiVolumes
        .stream()
        .filter(apiVolume -> !existingVolumes.containsKey(apiVolume.getId()))
        .map(
            apiVolume -> {
              HpeNimbleVolume newVolume = new HpeNimbleVolume();
              map(newVolume, apiVolume);
              return newVolume;
            })
        .collect(Collectors.toList());
  }

  /**
   * The list call returns ids only, so each volume is fetched again by id; an empty Optional drops
   * that volume, and if it was stored it then counts as out of date and is removed.
   */
  private List<HpeNimbleApiVolumeDto> getVolumesWithDetailData() {

    final List<HpeNimbleApiVolumeDto> volumeWithIdOnly = apiAccessor.getVolumes();
    return volumeWithIdOnly
        .stream()
        .map(volume -> apiAccessor.getVolume(volume.getId()))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  /**
   * Ids that are null or negative are never returned, so such entities are never deleted; the
   * membership check is a linear List.contains per stored volume.
   */
  private List<Long> findOutOfDateVolumeIds(
      final List<HpeNimbleVolume> upToDateVolumes, final Stream<HpeNimbleVolume> existingVolumes) {

    final List<Long> upToDateVolumeIds =
        upToDateVolumes.stream().map(HpeNimbleVolume::getId).collect(Collectors.toList());

    return existingVolumes
        .map(HpeNimbleVolume::getId)
        .filter(id -> id != null && id >= 0)
        .filter(id -> !upToDateVolumeIds.contains(id))
        .collect(Collectors.toList());
  }

  private Map<String, HpeNimbleVolume> getExistingVolumes() {
    List<HpeNimbleVolume> volumes =
        genericResolver.getMultipleByAttribute(
            HpeNimbleVolume.class, null, "discoveryItem", discoveryItem);
    return volumes
        .stream()
        .collect(Collectors.toMap(HpeNimbleVolume::getApiVolumeId, volume -> volume));
  }

  /**
   * Overwrites name, API id, serial number and snapshot count, and attaches the volume to the
   * discovery item of the current run.
   */
  private void map(HpeNimbleVolume volume, HpeNimbleApiVolumeDto apiVolume) {
    volume.setName(apiVolume.getName());
    volume.setApiVolumeId(apiVolume.getId());
    volume.setSerialNumber(apiVolume.getSerialNumber());
    volume.setSnapshotCount(apiVolume.getSnapShotCount());
    volume.setDiscoveryItem(discoveryItem);
  }

  Options getPrefixedOptions(HpeNimbleDiscoveryItem discoveryItem) {
    return CustomOptions.prefixedBy(discoveryItem);
  }
}
