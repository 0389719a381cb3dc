/*
 * Holds a name and a list of XmlParamModel entries. toString prints the list, which in turn prints
 * each entry's own toString.
 */
package app.xml;

import java.util.List;

public class XmlVersionModel {
	private String name;

	private List<XmlParamModel> versionList;
	

	public String getName() {
		return name;
	}

	public List<XmlParamModel> getVersionList() {
		return versionList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersionList(List<XmlParamModel> versionList) {
		this.versionList = versionList;
	}

	public XmlVersionModel() {
		super();
	}

	@Override
	public String toString() {
		return "XmlVersionModel [name=" + name + ", versionList=" + versionList + "]";
	}
	
}
