package com.company.product.services.group.group;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job groups: groups form a tree (a group may sit in a parent group), and jobs sit in groups.
 */
@Service
public class GroupService {

    /**
     * Limit for walking down the tree, in case of a cycle.
     */
    private static final int MAX_DEPTH = 64;

    @Autowired
    private GenericResolver gr;

    /**
     * The groups directly inside the group, or with recursive all groups below it (children
     * first, then their children). The group itself is not in the list; the list is mutable.
     */
    @Transactional(readOnly = true)
    public List<Group> getByGroup(Group group, boolean recursive) throws GroupServiceException {
        try {
            List<Group> result = new ArrayList<>();
            List<Group> level = gr.getMultipleByAttribute(Group.class, null, "group", group);
            int depth = 0;
            while (!level.isEmpty() && depth++ < MAX_DEPTH) {
                result.addAll(level);
                if (!recursive) {
                    break;
                }
                List<Group> next = new ArrayList<>();
                for (Group child : level) {
                    next.addAll(gr.getMultipleByAttribute(Group.class, null, "group", child));
                }
                next.removeAll(result);
                level = next;
            }
            return result;
        } catch (Throwable t) {
            throw new GroupServiceException(t);
        }
    }
}
