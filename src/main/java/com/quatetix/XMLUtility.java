/*
 * Small DOM helpers for reading XML: parse a stream and close it whatever happens, find a direct
 * child element by name, and read the value of an element's first child.
 */
package com.quatetix;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLUtility {

	/**
	 * 取节点第一个子节点的值，节点为null或没有子节点时返回null
	 */
	public static String getNodeValue(Node node) {
		// For <a>text</a> this gives "text"; if the first child is an element, DOM reports its
		// value as null.
		if (node == null || node.getFirstChild() == null) {
			return null;
		}
		return node.getFirstChild().getNodeValue();
	}

	/**
	 * 取第一个名为sName的子元素，没有时返回null
	 */
	public static Node getChildNodeByName(Node parent, String sName) {
		if (parent == null) {
			return null;
		}
		// Only direct children are searched; text and comment nodes are skipped, and the name
		// match is exact and case-sensitive.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(sName)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 解析输入流并关闭它，解析成功或失败都关闭
	 */
	public static Document parse(DocumentBuilder builder, InputStream in) throws SAXException, IOException {
		try {
			return builder.parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 关闭输入流，null或关闭失败时只记录
	 */
	public static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
