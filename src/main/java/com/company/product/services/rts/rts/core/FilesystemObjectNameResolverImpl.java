/*
 * Keeps an in-memory list of disk and partition entries, registered through the addDevice
 * overloads, and answers name, UUID and path lookups against it. An entry is either disk-only,
 * with every partition field null, or a disk plus one partition. Each lookup scans the list in
 * insertion order and returns the first match, or null when nothing matches. So when two entries
 * share a key, the one added first wins. A lookup only sees entries added before the call.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;

import java.util.ArrayList;
import java.util.List;

public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {
  /**
   * One row of the lookup table. The outer lookups read its fields directly, and targetName is
   * read only by toString.
   */
  private class ResolverEntry {
    private String diskName;
    private String diskUuid;
    private String targetName;
    private String partitionName;
    private String partitionUuid;
    private String label;
    private String mountPath;
    private String volumePath;
    private String patchedVolumePath;
    private String devicePath;
    /**
     * Disk-only form: every partition field stays null. Because of that, partition lookups skip
     * these entries and countResolverEntriesWithPartitionName leaves them out.
     */
    public ResolverEntry( String diskName, String diskUuid, String targetName ) {
      this.diskName = diskName;
      this.diskUuid = diskUuid;
      this.targetName = targetName;
    }
    public ResolverEntry( String diskName, String diskUuid, String targetName,
        String partitionName, String partitionUuid, String label, String mountPath, String volumePath, String patchedVolumePath, String devicePath ) {
      this.diskName = diskName;
      this.diskUuid = diskUuid;
      this.targetName = targetName;
      this.partitionName = partitionName;
      this.partitionUuid = partitionUuid;
      this.label = label;
      this.mountPath = mountPath;
      this.volumePath = volumePath;
      this.patchedVolumePath = patchedVolumePath;
      this.devicePath = devicePath;
    }
    public String getDiskName() {
      return diskName;
    }
    public String getDiskUuid() {
      return diskUuid;
    }
    public String getPartitionName() {
      return partitionName;
    }
    public String getPartitionUuid() {
      return partitionUuid;
    }
    public String getLabel() {
      return label;
    }
    public String getMountPath() {
      return mountPath;
    }
    public String getVolumePath() {
      return volumePath;
    }
    public String getPatchedVolumePath() {
      return patchedVolumePath;
    }
    public String getDevicePath() {
      return devicePath;
    }
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      // For example, disk name "disk1" with UUID "u1" and an FLR disk's empty target name renders
      // as "[disk1::u1] []".
      result.append( '[' ).append( diskName ).append("::").append(diskUuid).append( ']' );
      result.append( " [" ).append(targetName).append(']');
      // Only partitionName decides between the two formats; a null partitionName prints "[no
      // partitions]" even if other partition fields are set.
      if ( null == partitionName ) {
        result.append( " [no partitions]" );
      } else {
        result.append( " [" ).append(partitionName).append("::").append(partitionUuid).append( ']' );
        // Each optional field prints as none when null, otherwise in single quotes, e.g.
        // Label='Data'.
        result.append( " Label=" ).append( label==null ? "none" : ("'"+label+"'") );
        result.append( "; Mount Path=" ).append( mountPath==null ? "none" : ("'"+mountPath+"'") );
        result.append( "; Volume Path=" ).append( volumePath==null ? "none" : ("'"+volumePath+"'") );
        result.append( "; Patched Volume Path=" ).append( patchedVolumePath==null ? "none" : ("'"+patchedVolumePath+"'") );
        result.append( "; Device Path=" ).append( devicePath==null ? "none" : ("'"+devicePath+"'") );
        result.append( ';' );
      }
      return result.toString();
    }
  }
  private final List<ResolverEntry> devices = new ArrayList<>();
  public void addDevice( VirtualMountDisk disk, String diskName ) {
    devices.add( new ResolverEntry( diskName, disk.getUuid(), disk.getTargetName() ) );
  }
  public void addDevice( FlrDisk disk, String diskName ) {
    // FLR disks have no target name here, so an empty string is stored instead of null.
    devices.add( new ResolverEntry( diskName, disk.getUuid(), "" ) );
  }
  public void addDevice( VirtualMountDisk disk, String diskName, VirtualMountPartition partition, String partitionName ) {
    devices.add( new ResolverEntry( diskName, disk.getUuid(), disk.getTargetName(), partitionName, partition.getUuid(), partition.getLabel(), partition.getMountPath(), partition.getVolumePath(), partition.getPatchedVolumePath(), partition.getDevice() ) );
  }
  public void addDevice( FlrDisk disk, String diskName, FlrPartition partition, String partitionName ) {
    // FlrPartition's type is stored in the label slot, so lvmPartitionFromName and
    // lvmPartitionToName match and return that type for FLR entries.
    devices.add( new ResolverEntry( diskName, disk.getUuid(), "", partitionName, partition.getUuid(), partition.getType(), partition.getMountPath(), partition.getVolumePath(), partition.getPatchedVolumePath(), partition.getDevicePath() ) );
  }
  @Override
  public String partitionToName( String uuid ) {
    return devices.stream().filter( device -> {
      return (null != device.partitionUuid) && (device.partitionUuid.equals(uuid));
    } ).map( device -> device.getPartitionName() ).findFirst().orElse( null );
  }
  @Override
  public String partitionFromName( String diskName, String partitionName ) {
    return devices.stream().filter( device -> {
      return (null != device.diskName) && (device.diskName.equals(diskName)) && (null != device.partitionName) && (device.partitionName.equals(partitionName));
    } ).map( device -> device.getPartitionUuid() ).findFirst().orElse( null );
  }
  /**
   * Adds one element per entry, so disk-only entries contribute null and duplicates are kept.
   */
  public List<String> getPartitionNameUuids() {
    List<String> uuids = new ArrayList<>();
    for (ResolverEntry entry : devices) {
      uuids.add(entry.getPartitionUuid());
    }
    return uuids;
  }
  /**
   * Adds one element per entry, so a disk registered with two partitions yields its UUID twice, or
   * three times if it was also added on its own.
   */
  public List<String> getDiskNameUuids() {
    List<String> uuids = new ArrayList<>();
    for (ResolverEntry entry : devices) {
      uuids.add(entry.getDiskUuid());
    }
    return uuids;
  }
  public int countResolverEntriesWithPartitionName(){
      return (int) devices.stream().filter(entry-> entry.getPartitionName()!=null).count();
  }
  @Override
  public String diskToName( String uuid ) {
    return devices.stream().filter( device -> {
      return (null != device.diskUuid) && (device.diskUuid.equals(uuid));
    } ).map( device -> device.getDiskName() ).findFirst().orElse( null );
  }
  @Override
  public String diskFromName( String name ) {
    return devices.stream().filter( device -> {
      return (null != device.diskName) && (device.diskName.equals(name));
    } ).map( device -> device.getDiskUuid() ).findFirst().orElse( null );
  }
  @Override
  public String diskToPath( String mountPath ) {
    return devices.stream().filter( device -> {
      return (null != device.mountPath) && (device.mountPath.equals(mountPath));
    } ).map( device -> device.getDiskName() ).findFirst().orElse( null );
  }
  /**
   * Same as partitionFromName, except the second argument is compared with the stored label
   * instead of the partition name.
   */
  public String lvmPartitionFromName( String diskName, String partitionName ) {
    return devices.stream().filter( device -> {
      return (null != device.diskName) && (device.diskName.equals(diskName)) && (null != device.label) && (device.label.equals(partitionName));
    } ).map( device -> device.getPartitionUuid() ).findFirst().orElse( null );
  }
  /**
   * findFirst runs before map here. So if the first entry with this UUID has a null label, the
   * result is null and no later entry is tried.
   */
  public String lvmPartitionToName( String uuid ) {
    return devices.stream().filter( device -> {
      return (null != device.partitionUuid) && (device.partitionUuid.equals(uuid));
    } ).findFirst().map( device -> device.getLabel() ).orElse( null );
  }
  /**
   * Both UUIDs must match on the same entry, so disk-only entries never match.
   */
  public String getMountPathByDeviceUuid(String diskUuid, String partitionUuid) {
    return devices.stream()
            .filter(device -> (null != device.diskUuid) && (device.diskUuid.equals(diskUuid))
                && (null != device.partitionUuid)
                && (device.partitionUuid.equals(partitionUuid)))
            .findFirst()
            .map(device -> device.getMountPath())
            .orElse(null);
  }
  /**
   * Builds "/" + disk name + "/" + partition name; for example, disk "disk1" and partition "part2"
   * give "/disk1/part2". A null argument returns null because of the explicit check.
   */
  public String getDiskPartNameByVolumePath(String volumePath) {
    return devices.stream()
        .filter(device -> (null != device.volumePath) && (null != volumePath) && (device.volumePath.equals(volumePath)))
        .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
        .findFirst()
        .orElse(null);
  }
  /**
   * Same "/disk/partition" form as getDiskPartNameByVolumePath, but the entry is selected by mount
   * path.
   */
  public String getDiskPartNameByMountPath(String mountPath) {
    return devices.stream()
        .filter(device -> (null != device.mountPath) && (null != mountPath) && (device.mountPath.equals(mountPath)))
        .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
        .findFirst()
        .orElse(null);
  }
  /**
   * Same "/disk/partition" form, but the entry is selected by device path.
   */
  public String getDiskPartNameByDevicePath(String devicePath) {
    return devices.stream()
        .filter(device -> (null != device.devicePath) && (null != devicePath) && (device.devicePath.equals(devicePath)))
        .map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName())
        .findFirst()
        .orElse(null);
  }
  /**
   * Returns the first volume-path match's patched path, which can itself be null even when an
   * entry matched.
   */
  public String getPatchedVolumePathByVolumePath( String volumePath ) {
    return devices.stream()
        .filter(device -> (null != device.volumePath) && (null != volumePath) && (device.volumePath.equals(volumePath)))
        .findFirst()
        .map(ResolverEntry::getPatchedVolumePath)
        .orElse(null);
  }
  /**
   * Numbers entries from 1 and ends each line with CRLF. Two entries give "1. …\r\n2. …\r\nTotal:
   * 2 items.\r\n", and an empty list gives just "Total: 0 items.\r\n".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    int count = 0;
    for (ResolverEntry entry : devices) {
      ++count;
      sb.append(count).append(". ").append(entry).append("\r\n");
    }
    return sb.append("Total: ").append(count).append(" items.\r\n").toString();

  }
}
