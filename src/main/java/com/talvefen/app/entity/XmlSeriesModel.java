/*
 * Holds one named series and its list of version models as a plain mutable data holder. Values are
 * stored and returned as given, with no copying or checks.
 */
package com.talvefen.app.entity;

import java.util.List;

public class XmlSeriesModel {
	private String name;
	private List<XmlVersionModel> versionList;
	public XmlSeriesModel() {
		super();
	}
	/**
	 * Only serName and vList are stored; the series name goes to name and the list is kept by
	 * reference.
	 */
	public XmlSeriesModel(String serName, String version, List<XmlVersionModel> vList) {
		super();
		this.name = serName;
		this.versionList = vList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<XmlVersionModel> getVersionList() {
		return versionList;
	}
	public void setVersionList(List<XmlVersionModel> versionList) {
		this.versionList = versionList;
	}
	@Override
	public String toString() {
		return "XmlVersionModel [name=" + name + ", versionList=" + versionList + "]";
	}
}
