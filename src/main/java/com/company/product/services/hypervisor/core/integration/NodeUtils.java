/*
 * Reads, edits and walks tree-shaped discovery nodes held as raw Maps keyed by vid, children,
 * excludeVids and topRootVid, with child lists nested inside the children key. Every walk is
 * depth-first. Search-and-edit methods stop at the first match. The extract and collect methods
 * gather vids into caller-supplied collections, and the extract methods group leaf or container
 * vids by the hypervisor type that InventoryTypeService derives from each vid. The prune methods
 * remove, in place, leaves and excludeVids entries that a predicate rejects, and report every
 * removed vid. Nearly everywhere a node counts as a leaf only when its children key is absent;
 * hasClusterItem and extractAllVIDs also treat an empty children list as a leaf.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class NodeUtils {

    /**
     * These four keys are the only properties the accessors read or write, so every method agrees
     * on one node layout.
     */
    private static final String VID_PROPERTY = "vid";
    private static final String CHILDREN_PROPERTY = "children";
    private static final String EXCLUDE_VIDS_PROPERTY = "excludeVids";
    private static final String TOP_ROOT_VID_PROPERTY = "topRootVid";

    /**
     * A ClassCastException is thrown if the stored vid is not a String; the node itself must be
     * non-null.
     */
    public static String getVid(Map node) {
        return (String) node.get(VID_PROPERTY);
    }

    public static List getChildren(Map node) {
        return node.get(CHILDREN_PROPERTY) != null ? (List) node.get(CHILDREN_PROPERTY) : null;
    }

    public static String getTopRootVid(Map node) {
        return node.get(TOP_ROOT_VID_PROPERTY) != null ? (String) node.get(TOP_ROOT_VID_PROPERTY) : null;
    }

    /**
     * Checks whether the node, or any direct child, carries a non-blank {@code topRootVid}.
     */
    static boolean hasTopRootVid(Map node) {
        // A null node counts as having no topRootVid rather than failing.
        if (node == null) {
            return false;
        }
        // isNotBlank trims the value, so a topRootVid of only spaces counts as absent.
        if (isNotBlank(getTopRootVid(node))) {
            return true;
        }
        List children = getChildren(node);
        if (children == null) {
            return false;
        }
        // Only direct children are checked, not deeper descendants, and entries that are not Maps
        // are skipped.
        for (Object child : children) {
            if (child instanceof Map && isNotBlank(getTopRootVid((Map) child))) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getExcludeVids(Map node) {
        return node.get(EXCLUDE_VIDS_PROPERTY) != null ? (List) node.get(EXCLUDE_VIDS_PROPERTY) : null;
    }

    public static void setTopRootVid(Map node, String topRootVid) {
        node.put(TOP_ROOT_VID_PROPERTY, topRootVid);
    }

    public static void setVid(Map node, String vid) {
        node.put(VID_PROPERTY, vid);
    }

    public static void setChildren(Map node, List children) {
        // Removing the key instead of storing null makes the node a leaf again for every check
        // that tests getChildren for null.
        if(children == null) {
            node.remove(CHILDREN_PROPERTY);
        } else {
            node.put(CHILDREN_PROPERTY, children);
        }
    }

    public static void addChild(Map nodeParent, Map nodeChild) {
        // A leaf gets a fresh list stored on it first, so the second getChildren call below always
        // returns a list it can add to.
        if(getChildren(nodeParent) == null)  {
            setChildren(nodeParent, new ArrayList());
        }
        getChildren(nodeParent).add(nodeChild);
    }

    public static void setExcludeVids(Map node, List<String> excludeVids) {
        // An empty list removes the key, so no list written through this method is ever stored
        // empty.
        if(CollectionUtils.isNullOrEmpty(excludeVids)) {
            node.remove(EXCLUDE_VIDS_PROPERTY);
        } else {
            node.put(EXCLUDE_VIDS_PROPERTY, excludeVids);
        }
    }

    /**
     * Find the node having vid {@code nodeVid} in a list of nodes, add vid {@code excludingVid} to
     * that node's excludeVids property.
     *
     * @param excludingVid the vid to add to the excludeVids property
     * @param nodeVid the vid of the node to look for
     * @param nodes a java structure of a node inside discovery_info
     * @return true if node is found; otherwise return false
     */
    public static boolean findAndAddExcludeVid(String excludingVid, String nodeVid, List nodes) {
        // nodeVid must be non-null because equals is called on it. A node's children are searched
        // only when the node itself does not match, and the search stops at the first match in
        // depth-first order.
        for (Object node : nodes) {
            if(nodeVid.equals(getVid((Map) node))) {
                // The vid is appended without a duplicate check, so adding the same vid twice
                // stores it twice.
                updateExcludeVids((Map) node, excludingVid, true);
                return true;
            } else if (getChildren((Map) node) != null) {
                boolean success = findAndAddExcludeVid(excludingVid, nodeVid, getChildren((Map) node));
                if(success) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean findAndRemoveExcludeVid(String excludingVid, List nodes) {
        // The first node, in depth-first order, whose excludeVids contain the vid wins, and only
        // that node is changed.
        for (Object node : nodes) {
            List<String> excludeVids = getExcludeVids((Map) node);
            if(CollectionUtils.isNotNullAndNotEmpty(excludeVids)
                    && excludeVids.contains(excludingVid)) {
                updateExcludeVids((Map) node, excludingVid, false);
                return true;
            } else if (getChildren((Map) node) != null) {
                boolean success = findAndRemoveExcludeVid(excludingVid, getChildren((Map) node));
                if(success) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void updateExcludeVids(Map node, String excludeVid, boolean addMore) {
        List<String> excludeVids = getExcludeVids(node);
        // A missing list is created only when adding. When removing, a missing list is left alone
        // by the guard below.
        if(addMore && excludeVids == null) {
            excludeVids = new ArrayList<>();
        }
        // When removing, nothing happens unless a non-empty list exists. For example, with
        // excludeVids ["a"], removing "a" leaves an empty list, and setExcludeVids then drops the
        // key entirely.
        if(addMore || CollectionUtils.isNotNullAndNotEmpty(excludeVids)) {
            if(addMore) {
                excludeVids.add(excludeVid);
            } else {
                if(excludeVids.contains(excludeVid)) {
                    // List.remove(Object) removes only the first occurrence, so a vid that was
                    // added twice stays once.
                    excludeVids.remove(excludeVid);
                }
            }
            setExcludeVids(node, excludeVids);
        }
    }

    public static Map initNodeMap(String vid) {
        // LinkedTreeMap keeps insertion order, so vid is the first key of every node built here.
        Map node = new LinkedTreeMap();
        setVid(node, vid);
        return node;
    }

    /**
     * Checks whether a discovery item exists for the given master.
     * <p>
     * A discovery item is considered to belong to this master if either the top-level node's
     * {@code topRootVid} matches, or, when the top-level node has no {@code topRootVid}, any
     * second-level child's {@code topRootVid} matches.
     */
    public static boolean hasDiscoveryItem(List nodes, String masterVid) {
        if (CollectionUtils.isNotNullAndNotEmpty(nodes)) {
            for (Object node : nodes) {
                // masterVid must be non-null because equals is called on it.
                if (masterVid.equals(getTopRootVid((Map) node))) {
                    return true;
                }

                // Children are only examined when the top-level topRootVid is null. For example, a
                // node with topRootVid "m2" and a child with "m1" does not match master "m1", and
                // neither does a node whose topRootVid is an empty string.
                if (getTopRootVid((Map) node) == null) {
                    List children = getChildren((Map) node);
                    if (children != null && !children.isEmpty()) {
                        for (Object child : children) {
                            if (masterVid.equals(getTopRootVid((Map) child))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasClusterItem(List nodes, String clusterVid, GenericResolver gr) {
        if (CollectionUtils.isNullOrEmpty(nodes) || clusterVid == null) {
            return false;
        }

        // An explicit stack replaces recursion. Since children are pushed in list order, the last
        // child of a list is visited first.
        ArrayDeque<Map> stack = new ArrayDeque<>();
        for (Object n : nodes) {
            if (n instanceof Map) {
                stack.push((Map) n);
            }
        }

        while (!stack.isEmpty()) {
            Map node = stack.pop();
            String vid = getVid(node);
            // A container whose own vid matches returns true before any of its leaves trigger an
            // inventory lookup.
            if (clusterVid.equals(vid)) {
                return true;
            }

            List children = getChildren(node);
            // An empty children list is treated as a leaf here, unlike the extract and prune
            // walks.
            if (!CollectionUtils.isNullOrEmpty(children)) {
                for (Object child : children) {
                    if (child instanceof Map) {
                        stack.push((Map) child);
                    }
                }
            } else {
                // Leaf node: treat it as a VM and check its cluster in the inventory.
                String vmClusterVid = getClusterVidOfVm(vid, gr);
                // Each leaf visited costs one inventory lookup, and the walk stops at the first
                // leaf whose VM cluster matches.
                if (clusterVid.equals(vmClusterVid)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static String getClusterVidOfVm(String vmVid, GenericResolver gr) {
        try {
            // If the stored object is not a VirtualMachine, the cast throws; the catch below turns
            // that, like any other failure, into null, so the leaf simply does not match.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, vmVid);
            if (vm == null || vm.getCluster() == null) {
                return null;
            }
            return InventoryTypeService.toVid(vm.getCluster());
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
    }

    public static void removeVidFrom(String vid, List nodes) {
        if(CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }
        // A top-level match is removed without touching any excludeVids. Nested matches go through
        // removeVidFromNodeParent, which also cleans the parent's list.
        for(int i = 0; i < nodes.size(); i++) {
            if(vid.equals(getVid((Map) nodes.get(i)))) {
                // Returning right after the removal means the shifted indices are never read.
                nodes.remove(i);
                return;
            } else {
                boolean found = removeVidFromNodeParent(vid, (Map) nodes.get(i));
                if(found) {
                    return;
                }
            }
        }
    }

    public static List<String> extractVIDsAssigned(Map assignedInventories) {
        List<String> res = new ArrayList<>();
        List<String> containerVidsFromOthers = new ArrayList<>();
        List<Map> maps = new ArrayList<>();
        maps.add(assignedInventories);

        // Both lists are filled from HashSets, so the order within each group is not stable. Leaf
        // vids come first, then container vids.
        extractVidsInUsed(res, containerVidsFromOthers, maps);
        res.addAll(containerVidsFromOthers);
        return res;
    }

    public static void extractVidsInUsed(List<String> leafVidsFromOthers,
                                                    List<String> containerVidsFromOthers,
                                                    List<Map> maps) {
        Set<String> leaves = new HashSet<>();
        Set<String> containers = new HashSet<>();
        // Each map goes from a type key to a list of top-level nodes. Every value must be a
        // non-null List of Maps or the casts and the loop fail.
        for(Map mapNodes : maps) {
            Set<String> hvTypes = mapNodes.keySet();
            for(String hvType : hvTypes) {
                List nodes = (List) mapNodes.get(hvType);
                for (Object node : nodes) {
                    Map mapNode = (Map) node;
                    extractRecursively(leaves, containers, mapNode);
                }
            }
        }

        // Collecting into Sets first means a vid seen several times across trees is reported once
        // per group.
        leafVidsFromOthers.addAll(leaves.stream().collect(Collectors.toList()));
        containerVidsFromOthers.addAll(containers.stream().collect(Collectors.toList()));
    }


    public static void extractLeafVids(Map<CommonConstants.HvType, List<String>> map, Map mapNodes) {
        if(mapNodes == null || mapNodes.keySet() == null) return;
        Set<String> hvTypes = mapNodes.keySet();
        for(String hvType : hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node : nodes) {
                Map mapNode = (Map) node;
                // Every leaf vid is appended to the list for its hypervisor type, so duplicates
                // are kept. For example, leaves x and y of type T give {T: [x, y]}.
                extractRecursively(map, mapNode);
            }
        }
    }

    public static void extractAllVIDs(Map diNode, Set<String> vids) {
        // A node without a vid ends the walk for its whole subtree, so descendants under it are
        // not collected.
        if(getVid(diNode) == null) {
            return;
        }
        vids.add(getVid(diNode));
        // Both a missing and an empty children list end the recursion here.
        if(CollectionUtils.isNullOrEmpty(getChildren(diNode))) {
            return;
        }

        for(Object child : getChildren(diNode)) {
            extractAllVIDs((Map) child, vids);
        }
    }

    private static boolean removeVidFromNodeParent(String vid, Map nodeParent) {
        // Nodes without a non-empty children list cannot hold the vid below them, so they return
        // false at once.
        if (nodeParent == null || !CollectionUtils.isNotNullAndNotEmpty(getChildren(nodeParent))) {
            return false;
        }
        List nodes = getChildren(nodeParent);
        for (int i = 0; i < nodes.size(); i++) {
            if(vid.equals(getVid((Map) nodes.get(i)))) {
                nodes.remove(i);
                // Once a child is removed, its vid is also dropped from the parent's excludeVids,
                // so the parent no longer excludes a child it lacks.
                removeFromExcludeVid(nodeParent, vid);
                return true;
            } else {
                if(getChildren((Map) nodes.get(i)) != null) {
                    boolean andRemove = removeVidFromNodeParent(vid, (Map) nodes.get(i));
                    if(andRemove) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void removeFromExcludeVid(Map nodeParent, String vid) {
        // Only the first occurrence is removed, and an emptied list makes setExcludeVids delete
        // the key.
        if(getExcludeVids(nodeParent) != null && getExcludeVids(nodeParent).contains(vid)) {
            List<String> excludeVids = getExcludeVids(nodeParent);
            excludeVids.remove(vid);
            setExcludeVids(nodeParent, excludeVids);
        }
    }

    private static void extractRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        // Only nodes without a children key are leaves. A node with an empty children list adds
        // nothing and has no leaves under it.
        if(getChildren(node) == null) {
            String vid = getVid(node);
            // The hypervisor type is derived from the vid string alone, with no inventory lookup.
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            // A missing list is created and then put back. When the list already exists, the put
            // stores the same list again.
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);
            map.put(hvType, vids);
        } else {
            List children = getChildren(node);
            for (Object child : children) {
                extractRecursively(map, (Map) child);
            }
        }
    }

    private static void extractRecursively(Set<String> leaves, Set<String> containers, Map node) {
        // A leaf's vid goes into leaves, while a container's vid goes into containers even when
        // its children list is empty.
        if(getChildren(node) == null) {
            leaves.add(getVid(node));
        } else {
            containers.add(getVid(node));
            List children = getChildren(node);
            for (Object child : children) {
                extractRecursively(leaves, containers, (Map) child);
            }
        }
    }

    public static void extractContainerVids(Map<CommonConstants.HvType, List<String>> map,
                                       Map mapNodes) {
        if(mapNodes == null || mapNodes.keySet() == null) return;
        Set<String> hvTypes = mapNodes.keySet();
        for(String hvType : hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node : nodes) {
                Map mapNode = (Map) node;
                extractContainerRecursively(map, mapNode);
            }
        }
    }

    private static void extractContainerRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        // Containers include nodes with an empty children list; leaves are ignored completely.
        if(getChildren(node) != null) {
            String vid = getVid(node);
            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);
            map.put(hvType, vids);

            List children = getChildren(node);
            for (Object child : children) {
                extractContainerRecursively(map, (Map) child);
            }
        }
    }

    /**
     * Only List values are walked, so other entries of the top-level map are skipped without
     * error.
     */
    public static Set<String> collectAllVids(Map nodes) {
        Set<String> vids = new HashSet<>();
        if (nodes != null) {
            for (Object value : nodes.values()) {
                if (value instanceof List) {
                    collectVidsFromList((List) value, vids);
                }
            }
        }
        return vids;
    }

    public static Set<String> collectAllVids(List nodes) {
        Set<String> vids = new HashSet<>();
        collectVidsFromList(nodes, vids);
        return vids;
    }

    private static void collectVidsFromList(List nodes, Set<String> vids) {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }
        for (Object o : nodes) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map node = (Map) o;

            String vid = getVid(node);
            if (vid != null) {
                vids.add(vid);
            }

            // Excluded vids are gathered too, so the result covers vids that are only referenced,
            // not just nodes present in the tree.
            List<String> excludeVids = getExcludeVids(node);
            if (excludeVids != null) {
                vids.addAll(excludeVids);
            }

            List children = getChildren(node);
            if (children != null) {
                collectVidsFromList(children, vids);
            }
        }
    }

    /**
     * Walk a discovery_info forest and return the leaf node VIDs for which the provided
     * predicate returns FALSE. Follows the same leaf traversal as {@link #pruneMissing},
     * but only collects.
     */
    public static List<String> collectMissingLeafVids(List nodes, Predicate<String> exists) {
        List<String> missing = new ArrayList<>();
        collectMissingLeaves(nodes, exists, missing);
        return missing;
    }

    private static void collectMissingLeaves(List nodes, Predicate<String> exists, List<String> missing) {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }
        for (Object o : nodes) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map node = (Map) o;
            List children = getChildren(node);
            // A non-null children list, even an empty one, marks a mid-node, so its own vid is
            // never tested.
            if (children != null) {
                // Mid-node: recurse, do not report (only leaves are reported).
                collectMissingLeaves(children, exists, missing);
                continue;
            }
            // Leaf node: report if missing.
            String vid = getVid(node);
            // A leaf without a vid is neither tested nor reported. The order reported is
            // depth-first in list order.
            if (vid != null && !exists.test(vid)) {
                missing.add(vid);
            }
        }
    }

    /**
     * Walk a discovery_info forest, removing any leaf node whose VID is not accepted by the
     * predicate, and any excludeVids entry that is not accepted.
     *
     * <p>Returns the list of VIDs that were removed.
     *
     * <p>Leaves (last-level nodes) are the nodes that have no children list. Folder parents are kept
     * even if they end up with zero children.
     *
     * <p>Predicate semantics: a leaf node is KEPT if {@code exists.test(vid)} returns TRUE. Anything
     * else (false, null vid) is pruned.
     */
    public static List<String> pruneMissing(Map nodes, Predicate<String> exists) {
        List<String> removed = new ArrayList<>();
        if (nodes == null) {
            return removed;
        }
        for (Object value : nodes.values()) {
            if (value instanceof List) {
                pruneNodeList((List) value, exists, removed);
            }
        }
        return removed;
    }

    public static List<String> pruneMissing(List nodes, Predicate<String> exists) {
        List<String> removed = new ArrayList<>();
        pruneNodeList(nodes, exists, removed);
        return removed;
    }

    /**
     * The node itself is never tested or removed; only its excludeVids and its descendant leaves
     * are pruned.
     */
    public static void pruneSubtree(Map node, Predicate<String> exists, List<String> removed) {
        pruneExcludeVids(node, exists, removed);
        List children = getChildren(node);
        if (children != null) {
            pruneNodeList(children, exists, removed);
        }
    }

    private static void pruneNodeList(List nodes, Predicate<String> exists, List<String> removed) {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }
        // Walking backwards means nodes.remove(i) shifts only elements that were already visited,
        // so no node is skipped.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Object o = nodes.get(i);
            if (!(o instanceof Map)) {
                continue;
            }
            Map node = (Map) o;
            // The node's excludeVids are pruned before its children, so removed lists the node's
            // excluded vids ahead of any leaves under it.
            pruneExcludeVids(node, exists, removed);
            List children = getChildren(node);
            // Containers are kept even when pruning empties their children list, because the empty
            // list still marks them as containers.
            if (children != null) {
                pruneNodeList(children, exists, removed);
            } else {
                // Leaf node: keep only if accepted by the predicate.
                String vid = getVid(node);
                if (vid == null || !exists.test(vid)) {
                    // A leaf without a vid is removed silently; only non-null vids are reported.
                    if (vid != null) {
                        removed.add(vid);
                    }
                    nodes.remove(i);
                }
            }
        }
    }

    private static void pruneExcludeVids(Map node, Predicate<String> exists, List<String> removed) {
        List<String> excludeVids = getExcludeVids(node);
        if (CollectionUtils.isNullOrEmpty(excludeVids)) {
            return;
        }
        List<String> kept = new ArrayList<>(excludeVids.size());
        for (String vid : excludeVids) {
            // A null entry is dropped and added to removed as null, so removed can contain null
            // here.
            if (vid != null && exists.test(vid)) {
                kept.add(vid);
            } else {
                removed.add(vid);
            }
        }
        // The list is replaced only if something was dropped. For example, ["a", "b"] with only
        // "a" accepted becomes ["a"] and reports "b"; if nothing is kept, setExcludeVids removes
        // the key.
        if (kept.size() != excludeVids.size()) {
            setExcludeVids(node, kept);
        }
    }

    static List<String> cleanupInvalidNodes(Map nodes, Predicate<String> exists) {
        List<String> removedVids = new ArrayList<>();
        if (nodes == null)
            return removedVids;

        Map<String, Object> safeMap = (Map<String, Object>) nodes;

        for (Map.Entry<String, Object> entry : safeMap.entrySet()) {
            Object value = entry.getValue();

            if (!(value instanceof List)) {
                continue;
            }

            List<Map<String, Object>> nodeList = (List<Map<String, Object>>) value;
            if (nodeList.isEmpty())
                continue;

            List<Map<String, Object>> cleaned = new ArrayList<>(nodeList.size());
            for (Map<String, Object> node : nodeList) {
                String vid = getVid(node);
                // Top-level nodes follow a stricter rule than pruneNodeList. They need a vid, a
                // non-blank topRootVid on themselves or a direct child, and predicate acceptance,
                // whether or not they have children.
                boolean keep = vid != null
                        && hasTopRootVid(node)
                        && exists.test(vid);

                if (keep) {
                    // Kept nodes are pruned inside, so their rejected leaves and excludeVids are
                    // added to the same removedVids.
                    pruneSubtree(node, exists, removedVids);
                    cleaned.add(node);
                } else {
                    // String.valueOf turns a null vid into the text "null". Descendants of a
                    // dropped node are not reported individually.
                    removedVids.add(String.valueOf(vid));
                }
            }

            // The value of a key that already exists is replaced with the filtered list. Lists
            // that were empty keep their original object because they are skipped above.
            safeMap.put(entry.getKey(), cleaned);
        }

        return removedVids;
    }

    private static boolean isNotBlank(String value) {
        // Trimming means a value of spaces or tabs only counts as blank.
        return value != null && !value.trim().isEmpty();
    }
}
