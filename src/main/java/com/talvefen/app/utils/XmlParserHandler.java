/*
 * A SAX handler that builds a series, version, param tree for the ESC configuration. startElement
 * creates a fresh model for each of those elements from positional attributes, and endElement
 * attaches the finished model to its parent. The parent must be the one currently open, so
 * elements must nest series, version, param. The completed series list is read through
 * getEscSeriesList.
 */
package com.talvefen.app.utils;

import com.talvefen.app.entity.XmlParamModel;
import com.talvefen.app.entity.XmlSeriesModel;
import com.talvefen.app.entity.XmlVersionModel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserHandler extends DefaultHandler {

	/**
	 * 存放ESC系列的集合
	 */
	private List<XmlSeriesModel> escSeriesList = new ArrayList<XmlSeriesModel>();

	public List<XmlSeriesModel> getEscSeriesList() {
		return this.escSeriesList;
	}

	/**
	 * These hold the element currently open at each level and are replaced on each matching start
	 * tag.
	 */
	XmlSeriesModel seriesModel = new XmlSeriesModel();
	XmlVersionModel versionModel = new XmlVersionModel();
	XmlParamModel paramsModel = new XmlParamModel();

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals("series")) {
			seriesModel = new XmlSeriesModel();
			// Attributes are read by position, not by name: name first for series and version,
			// then the delete list for version; id then values for param.
			seriesModel.setName(attributes.getValue(0));
			seriesModel.setVersionList(new ArrayList<XmlVersionModel>());
		}else if (qName.equals("version")) {
			versionModel = new XmlVersionModel();
			versionModel.setName(attributes.getValue(0));
			versionModel.setDel_items(getValuesFromStr(attributes.getValue(1)));
			versionModel.setItemList(new ArrayList<XmlParamModel>());
		} else if (qName.equals("param")) {
			paramsModel = new XmlParamModel();
			paramsModel.setId(attributes.getValue(0));
			String value = attributes.getValue(1);
			paramsModel.setValues(getValuesFromStr(value));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Children are attached at their end tag, after everything nested inside them has been
		// added.
		if (qName.equals("param")) {
			versionModel.getItemList().add(paramsModel);
		} else if (qName.equals("version")){
			seriesModel.getVersionList().add(versionModel);
		} else if (qName.equals("series")) {
			escSeriesList.add(seriesModel);
		}
	}

	public List<String> getValuesFromStr(String value) {
		List<String> itemList = new ArrayList<String>();
		// For example "3|5" becomes ["3", "5"].
		String[] itemArr = value.split("\\|");
		for (int i = 0; i < itemArr.length; i++) {
			itemList.add(itemArr[i]);
		}
		return itemList;
	}
}
