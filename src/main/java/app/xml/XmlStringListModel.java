/*
 * Holds a name and a list of strings; the list reference is stored and returned as given.
 */
package app.xml;

import java.util.List;

public class XmlStringListModel {
	private String name;


	private List<String> items;

	
	
	public String getName() {
		return name;
	}



	public List<String> getItems() {
		return items;
	}



	public void setName(String name) {
		this.name = name;
	}



	public void setItems(List<String> items) {
		this.items = items;
	}



	public XmlStringListModel() {
		super();
	}

}
