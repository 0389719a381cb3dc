/*
 * Holds one named version with two lists: plain strings kept under del_items and XmlParamModel
 * items under itemList. Both lists are kept by reference, so changes made through a getter's
 * result show up in this object.
 */
package com.talvefen.app.entity;

import java.util.List;

public class XmlVersionModel {
	private String name;
	private List<String> del_items;
	private List<XmlParamModel> itemList;
	public XmlVersionModel() {
		super();
	}
	/**
	 * The argument order is name, then del_items, then itemList, and each one is assigned
	 * unchanged.
	 */
	public XmlVersionModel(String verName,List<String> itemDele, List<XmlParamModel> itemList) {
		super();
		this.name = verName;
		this.del_items = itemDele;
		this.itemList = itemList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<String> getDel_items() {
		return del_items;
	}
	public void setDel_items(List<String> del_items) {
		this.del_items = del_items;
	}
	public List<XmlParamModel> getItemList() {
		return itemList;
	}
	public void setItemList(List<XmlParamModel> itemList) {
		this.itemList = itemList;
	}
	@Override
	public String toString() {
		return "XmlParamModel [name=" + name + ", del_items=" + del_items + ", itemList=" + itemList + "]";
	}
}
