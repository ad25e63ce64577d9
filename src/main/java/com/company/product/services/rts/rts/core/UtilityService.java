/*
 * Declares a service that searches files under mount points for an agent session and runs an
 * environment check on a set of disks. It also fixes script names and the folders used for them.
 * Implementations provide the full searchFiles and checkEnvironment. The default searchFiles
 * overloads call the full search with a fixed skip list and a limit of 1000, then rewrite each
 * result's path through a mount mapping. The rewrite changes the returned VirtualMountFile objects
 * in place.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.backup.flr.BackupFlrSessionImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility service which intended to work with Virtual FS and some other useful
 * routines.
 *
 */
public interface UtilityService {
    String SEARCHER_BAT = "searcher.bat";
    String SEARCHER_PS1 = "searcher.ps1";
    String ENVIRONMENT_CHECKER_BAT = "environment-checker.bat";
    String ENVIRONMENT_CHECKER_PS1 = "environment-checker.ps1";

    String RESOURCE_FOLDER = "scripting/olr/utility/";
    String ENVIRONMENT_CHECKER_FOLDER_NAME = "environment-checker";
    /**
     * Resolves to "c:/environment-checker/"; the searcher constants below follow the same pattern
     * with "acme_searcher".
     */
    String ENVIRONMENT_CHECKER_SCRIPT_FOLDER = String.format("c:/%s/", ENVIRONMENT_CHECKER_FOLDER_NAME);
    String ENVIRONMENT_CHECKER_SMB_FOLDER = String.format("smb://{0}/C$/%s/", ENVIRONMENT_CHECKER_FOLDER_NAME);
    String SEARCHER_FOLDER_NAME = "acme_searcher";
    String SEARCHER_SCRIPT_FOLDER = String.format("c:/%s/", SEARCHER_FOLDER_NAME);
    String SEARCHER_SMB_FOLDER = String.format("smb://{0}/C$/%s/", SEARCHER_FOLDER_NAME);

    /**
     * Finds files in particular mount points.
     * 
     * @param context
     * @param paths
     * @return matched files
     */
    List<VirtualMountFile> searchFiles(AgentSessionContext context, Collection<String> paths,
                                       Collection<String> extensions, Collection<String> skipList,
                                       Integer limit , String searchCondition);

    /**
     * Uses the DB_SKIP_LIST entries as the skip list and caps results at 1000. The paths are then
     * rewritten by considerMountMapping before the list is copied to an array.
     */
    default VirtualMountFile[] searchFiles(AgentSessionContext context, Map<String, String> mountMapping,
        Collection<String> paths, Collection<String> extensions, String searchCondition) {
        List<VirtualMountFile> virtualMountFiles = searchFiles(context, paths, extensions,
                CollectionUtils.arl(BackupFlrSessionImpl.DB_SKIP_LIST), 1000, searchCondition);
        considerMountMapping(virtualMountFiles, mountMapping);
        return virtualMountFiles.toArray(new VirtualMountFile[]{});
    }

    /**
     * A null mapping leaves every path as returned by the search.
     */
    default void considerMountMapping(List<VirtualMountFile> virtualMountFiles, Map<String, String> mountMapping) {
        if(Objects.nonNull(mountMapping)) {
            for (Map.Entry<String, String> entry : mountMapping.entrySet()) {
                // The path is re-read from each file inside the outer loop. So a path already
                // rewritten by one mapping entry can be matched again by a later entry's key.
                for (VirtualMountFile virtualMountFile : virtualMountFiles) {
                    String path = virtualMountFile.getPath();

                    String mountPath = entry.getKey();
                    if (path.startsWith(mountPath)) {
                        // For example, key "C:\m1", value "/disk1/part1" and path
                        // "C:\m1\dir\a.txt" become "/disk1/part1\dir\a.txt", then
                        // "/disk1/part1/dir/a.txt" after the backslash swap.
                        path = entry.getValue() + path.substring(mountPath.length());
                        path = path.replace("\\", "/");
                        virtualMountFile.setPath(path);
                    }
                }
            }
        }
    }

    /**
     * Same as the five-argument overload with a null search condition.
     */
    default VirtualMountFile[] searchFiles(AgentSessionContext context, Map<String, String> mountMapping,
        Collection<String> paths, Collection<String> extensions) {
        return searchFiles(context, mountMapping, paths, extensions, null);
    }

    /**
     * Executes environment checker command
     *
     * @param context
     * @param disks
     */
    void checkEnvironment(AgentSessionContext context, VirtualMountDisk[] disks, FlrConstants.APP_TYPE applicationType);
}
