package com.quatetix;

import org.w3c.dom.Node;

public class XMLUtility {

	/**
	 * 取节点第一个子节点的值，节点为null或没有子节点时返回null
	 */
	public static String getNodeValue(Node node) {
		if (node == null || node.getFirstChild() == null) {
			return null;
		}
		return node.getFirstChild().getNodeValue();
	}

	/**
	 * 取第一个名为sName的子元素，没有时返回null
	 */
	public static Node getChileNodeByName(Node parent, String sName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(sName)) {
				return node;
			}
		}
		return null;
	}
}
