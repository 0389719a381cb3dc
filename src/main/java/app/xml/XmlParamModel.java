/*
 * Holds one parameter entry: a name, a list of strings kept as delItems, and a list of
 * XmlStringListModel groups. The setters store and the getters return the list references
 * themselves. toString prints delItems under the label del_items.
 */
package app.xml;

import java.util.List;

public class XmlParamModel {
	private String name;
	private List<String> delItems;
	private List<XmlStringListModel> itemList;
	
	
	public List<String> getDelItems() {
		return delItems;
	}


	public List<XmlStringListModel> getItemList() {
		return itemList;
	}


	public String getName() {
		return name;
	}


	public void setDelItems(List<String> delItems) {
		this.delItems = delItems;
	}


	public void setItemList(List<XmlStringListModel> itemList) {
		this.itemList = itemList;
	}


	public void setName(String name) {
		this.name = name;
	}


	public XmlParamModel() {
		super();
	}


	@Override
	public String toString() {
		return "XmlParamModel [name=" + name + ", del_items=" + delItems + ", itemList=" + itemList + "]";
	}

	
}
