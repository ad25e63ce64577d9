/*
 * Node of a tree of items, holding a vid, the Identifiable it wraps, a list of child nodes and a
 * link back to its parent. The two links are set independently: setChildren does not assign the
 * children's parentNode, so callers must set both sides.
 */
package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class TreeNodeDto {
	private String vid;
	private Identifiable node;
	private List<TreeNodeDto> children;
	private TreeNodeDto parentNode;

	public TreeNodeDto() {
	}

	public String getVid() {
		return vid;
	}

	public TreeNodeDto setVid(String vid) {
		this.vid = vid;
		return this;
	}

	public Identifiable getNode() {
		return node;
	}

	public TreeNodeDto setNode(Identifiable node) {
		this.node = node;
		return this;
	}

	public List<TreeNodeDto> getChildren() {
		return children;
	}

	public TreeNodeDto setChildren(List<TreeNodeDto> children) {
		this.children = children;
		return this;
	}

	public TreeNodeDto getParentNode() {
		return parentNode;
	}

	/**
	 * Unlike the other setters this returns void, so it cannot end a chain.
	 */
	public void setParentNode(TreeNodeDto parentNode) {
		this.parentNode = parentNode;
	}

	@Override
	public String toString() {
		// Renders the children through CollectionUtils and the parent by its vid only.
		return "{" +
				"vid='" + vid + '\'' +
				", children=" + CollectionUtils.toString(children) +
				", parentNode=" + (parentNode == null ? null : parentNode.vid) +
				'}';
	}
}
