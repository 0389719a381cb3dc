/*
 * Builds a tree of version-configuration models from an XML document parsed with SAX: series
 * elements hold version elements, which hold param elements. startElement creates a fresh model
 * for each opening tag and stores it in the matching "current" field, and endElement appends that
 * model to its parent when the tag closes. So the result is correct only when tags nest strictly
 * as series, version, param. Text content between tags is ignored, and read getSeriesList after
 * parsing ends.
 */
package com.talvefen.app.utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.xml.XmlParamModel;
import app.xml.XmlStringListModel;
import app.xml.XmlVersionModel;

public class ConfigXmlHandler extends DefaultHandler {
	
	private List<XmlVersionModel> seriesList = new ArrayList<>(); 
	XmlVersionModel currentSeries = new XmlVersionModel();
	XmlParamModel  currentVersion = new XmlParamModel();
	XmlStringListModel currentParam = new XmlStringListModel(); 
	public List<XmlVersionModel> getSeriesList() {
		return seriesList;
	}
	
	/**
	 * Splits on a literal pipe, so "a|b|c" gives [a, b, c]; String.split drops trailing empty
	 * pieces, so "a|b|" gives [a, b].
	 */
	public List<String> splitValues(String value){
		List<String> data = new ArrayList<>();
		String[] values = value.split("\\|");
		for (int i = 0; i < values.length; i++) {
			data.add(values[i]);
		}
		return data;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {		
		// Matches on the qualified name, so prefixed tags such as "x:param" do not match; each
		// model joins its parent's list only when its own tag closes.
		if(name.equals("param")){
			currentVersion.getItemList().add(currentParam);
		}else if(name.equals("version")){
			currentSeries.getVersionList().add(currentVersion);
		}else if(name.equals("series")){
			seriesList.add(currentSeries);
			
		}
	}
	@Override
	public void startDocument() throws SAXException {

	}
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		
		// Attributes are read by position, not by name: index 0 is always the name, and index 1 of
		// version or param is a pipe-separated list.
		if(name.equals("series")){
			currentSeries = new XmlVersionModel();
			currentSeries.setName(attributes.getValue(0));
			currentSeries.setVersionList(new ArrayList<XmlParamModel>());	
		}else if(name.equals("version")){
			currentVersion = new XmlParamModel();
			currentVersion.setName(attributes.getValue(0));
			currentVersion.setDelItems(splitValues(attributes.getValue(1)));
			currentVersion.setItemList(new ArrayList<XmlStringListModel>());
		}else if(name.equals("param")){
			currentParam = new XmlStringListModel();
			currentParam.setName(attributes.getValue(0));
			String value = attributes.getValue(1);
			currentParam.setItems(splitValues(value));			
		}
	}

}
