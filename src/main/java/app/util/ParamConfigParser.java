/*
 * Reads a line-based parameter help file and turns the entries for the app's current language into
 * TabItem objects for one device name. The constructor runs the whole parse: section headers set
 * the language and device name, key=value lines fill a pending entry, and a closing marker stores
 * the collected entries as one DatahelpItem. fillTabItems then filters a stored section by its tab
 * id list, applies value-list overrides and removals from the TalvefenService version data that
 * matches the connected device, and appends the results to the list getTabItems returns.
 */
package app.util;

import android.content.Context;

import com.talvefen.app.db.LocalData;
import app.device.DeviceMessageHandler;
import com.talvefen.app.entity.Datahelp;
import com.talvefen.app.entity.DatahelpItem;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.entity.ValueRange;
import com.talvefen.app.service.TalvefenService;
import app.xml.XmlParamModel;
import app.xml.XmlStringListModel;
import app.xml.XmlVersionModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

//分析参数配置文件的解析类
public class ParamConfigParser {
	private List<Datahelp> datahelpList;
	private List<DatahelpItem> datahelpItems = new ArrayList<DatahelpItem>();
	private Datahelp currentDatahelp;
	private DatahelpItem currentItem;
	private String escName;
	private String paramName;
	private String paramValue;
	private String paramValueId;
	private String paramId;
	private String currentTab;
	private List<TabItem> tabItems;
	private String lang;
	private List<Integer> valueIds;
	private List<Integer> selectedIds;
	/**
	 * Static, so the version name chosen by the latest loadParamValues call is shared by all
	 * instances.
	 */
	private static String selectedName="";
	private List<String> removedIds;
	public static String getSelectedName() {
		return selectedName;
	}

	public ParamConfigParser(Context context, String path, boolean isAsset) {
		paramName = "";
		paramValue = "";
		paramValueId = "";
		paramId = "";
		currentTab = "";
		tabItems = new ArrayList<>();
		valueIds = new ArrayList<>();
		selectedIds = new ArrayList<>();
		removedIds = new ArrayList<>();
		InputStreamReader streamReader;
		BufferedReader bufferedReader = null;
		// Assets are read as GB2312 and plain files as UTF-8; if opening fails the constructor
		// returns with no sections, and getTabItems then returns null.
		if (isAsset) {
			try {
				streamReader = new InputStreamReader(
						context.getResources().getAssets().open(path), "GB2312");
				bufferedReader = new BufferedReader(streamReader);
			} catch (Exception error) {
				return;
			}
		} else {
			try {
				streamReader = new InputStreamReader(new FileInputStream(path),
						"UTF-8");
				bufferedReader = new BufferedReader(streamReader);
			} catch (Exception error) {
				return;
			}

		}
		String line = null;
		Boolean isFinished = false;
		// Reads until readLine returns null. An IOException also leaves line null, which ends the
		// loop. The reader is closed even when parseLine throws.
		try {
			while (!isFinished) {
				line = null;
				try {
					line = bufferedReader.readLine();
				} catch (IOException e) {
				}

				if (line == null) {
					isFinished = true;
					break;
				}
				parseLine(line);
			}
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {

			}
		}
	}

	private void processLine(String line, int equalIndex, int underlineIndex) {
		// substring(0, 5) needs a line at least five characters long; a line that starts with
		// neither prefix is ignored.
		if (line.substring(0, 5).trim().equals("param"))
			processEntry(line, equalIndex, underlineIndex, "param");
		if (line.substring(0, 3).trim().equals("tab"))
			processEntry(line, equalIndex, underlineIndex, "tab");
	}

	private void processEntry(String line, int equalIndex, int underlineIndex,
			String entryName) {

		// The key lies between the first underscore and the first '=': "param_name = Throttle"
		// gives key "name" and value "Throttle".
		String key = line.substring(underlineIndex + 1, equalIndex).trim();
		if (entryName.equals("param")) {
			if (key.equals("id"))
				paramId = line.substring(equalIndex + 1).trim();
			else if (key.equals("name"))
				paramName = line.substring(equalIndex + 1).trim();
			else if (key.equals("value"))
				paramValue = line.substring(equalIndex + 1).trim();
			else if (key.equals("valueid"))
				paramValueId = line.substring(equalIndex + 1).trim();
		} else if (entryName.equals("tab")) {
			if (key.equals("item")) {
				currentTab = line.substring(equalIndex + 1).trim();
				splitTabItems(currentTab);
			}
		}
		// An entry is stored as soon as both name and value are set, and then all four fields
		// reset, so a param's id and valueid lines must come before the later of its name and
		// value lines or they attach to the next entry.
		if (!paramName.equals("") && !paramValue.equals("")) {

			currentDatahelp.setId(paramId);
			currentDatahelp.setParam_name(paramName);
			currentDatahelp.setParam_valueid(paramValueId);
			currentDatahelp.setParamValueList(splitValues(paramValue));
			datahelpList.add(currentDatahelp);
			paramName = "";
			paramValue = "";
			paramValueId = "";
			paramId = "";
		}
	}

	private void parseLine(String line) {
		String mLine = line.trim();
		currentDatahelp = new Datahelp();
		// Order matters: the closing marker "<=...=>" also contains '=', so it must be tested
		// before the key=value case. A "<-name->" header must come before its closing marker,
		// since that header creates datahelpList.
		if (mLine.matches("\\[.*\\]"))
			lang = mLine.replaceFirst("\\[(.*)\\]", "$1");
		else if (mLine.matches("\\<-.*\\->")) {
			escName = mLine.replaceFirst("\\<-(.*)\\->", "$1");
			datahelpList = new ArrayList<Datahelp>();
		} else if (mLine.matches("\\<=.*\\=>")) {
			currentItem = new DatahelpItem();
			if (datahelpList.size() != 0) {
				currentItem.setEsc_name(escName);
				currentItem.setTabItemList(splitValues(currentTab));
				currentItem.setDatahelpList(datahelpList);
				datahelpItems.add(currentItem);

			}
		} else if (mLine.matches(".*=.*")) {
			int equalIndex = mLine.indexOf('=');
			int underlineIndex = mLine.indexOf("_");
			// Key lines are applied only inside a "[zh]" section when the stored language is 简体中文,
			// or inside an "[en]" section when it is English; all other key lines are skipped.
			if ("zh".equals(lang) && AppUtils.normalizeString
					(DataSupport.findFirst(LocalData.class).getLanguage(), 1).equals("简体中文"))
				processLine(mLine, equalIndex, underlineIndex);
			else if ("en".equals(lang) && AppUtils.normalizeString
					(DataSupport.findFirst(LocalData.class).getLanguage(), 1).equals("English"))
				processLine(mLine, equalIndex, underlineIndex);

		}
	}

	/**
	 * Picks value lists for the connected device: the version entry must share the device's esc2
	 * name, and a model whose name is contained in the esc3 string wins, with the last such match
	 * overwriting earlier ones and also setting selectedName and removedIds. Returns null when
	 * nothing matches.
	 */
	private List<XmlStringListModel> loadParamValues() {
		NetInfo netInfo = DeviceMessageHandler.getNetInfo();
		List<XmlVersionModel> versionModels = TalvefenService.getUpdateHelps();
		List<XmlParamModel> paramModels;
		List<XmlStringListModel> paramValueList = null;
		if (versionModels.size() > 0) {
			for (int i = 0; i < versionModels.size(); i++) {
				if (netInfo.getEsc2Str().equals(versionModels.get(i).getName()) &&
						!netInfo.getEsc3Str().equals("")) {
					paramModels = versionModels.get(i).getVersionList();
					for (int j = 0; j < paramModels.size(); j++) {
						if (netInfo.getEsc3Str().contains(paramModels.get(j).getName()))
						{
							paramValueList = paramModels.get(j).getItemList();
							selectedName=paramModels.get(j).getName();
							removedIds=paramModels.get(j).getDelItems();
						}
					}
				}
			}
		}
		return paramValueList;
	}

	/**
	 * Returns null rather than an empty list; otherwise the live list, which each fillTabItems
	 * call keeps appending to.
	 */
	public List<TabItem> getTabItems() {
		if (tabItems.size() == 0)
			return null;
		return tabItems;

	}

	public void fillTabItems(String tabName) {
		if (datahelpItems.size() == 0)
			return;
		for (int j = 0; j < datahelpItems.size(); j++) {

			if (datahelpItems.get(j).getEsc_name().equals(tabName)) {
				List<Datahelp> filterList = filterDatahelps(datahelpItems.get(j).getDatahelpList(), datahelpItems.get(j).getTabItemList());
				for (int i = 0; i < filterList.size(); i++) {
					TabItem tabItem = new TabItem();
					tabItem.setId(Integer.valueOf(filterList.get(i).getId()));
					tabItem.setItem_name(filterList.get(i).getParam_name());
					tabItem.setValueId(Integer.valueOf(filterList.get(i).getParam_valueid()));
					// valueIds and selectedIds grow only while they hold fewer entries than
					// filterList, so a first call with three params records three value ids and a
					// repeat call records none.
					if (filterList.size() > valueIds.size()) {
						selectedIds.add(Integer.valueOf(filterList.get(i).getParam_valueid()));
						valueIds.add(Integer.valueOf(filterList.get(i).getParam_valueid()));
					}

					List<String> stringValues = filterList.get(i).getParamValueList();
					// valueid is an index into the value list: values "Off|Low|High" with valueid
					// 1 give "Low", and the ranges below list 0 Off, 1 Low, 2 High. Ids and
					// valueids must be decimal integers for Integer.valueOf.
					tabItem.setItem_value(stringValues.get(Integer.valueOf(filterList.get(i).getParam_valueid())));

					List<ValueRange> valueRanges = new ArrayList<>();
					for (int valueId = 0; valueId < stringValues.size(); valueId++) {
						ValueRange valueRange = new ValueRange();
						valueRange.setKeyId(valueId);
						valueRange.setValue(stringValues.get(valueId));
						valueRanges.add(valueRange);
					}
					tabItem.setValueRangeList(valueRanges);
					// An item is added once for each time its id appears in the section's tab
					// list, so an id missing from that list adds nothing.
					for (int p = 0; p < datahelpItems.get(j).getTabItemList().size(); p++) {
						if (datahelpItems.get(j).getTabItemList().get(p).equals(filterList.get(i).getId())) {
							tabItems.add(tabItem);
						}
					}
				}
			}

		}

	}

	/**
	 * Splits on '|': "a||b" gives a, an empty string and b, while trailing empty pieces are
	 * dropped by String.split.
	 */
	public List<String> splitValues(String strValues) {
		List<String> paramValues = new ArrayList<String>();
		String[] temp = strValues.split("\\|");
		for (int i = 0; i < temp.length; i++)
			paramValues.add(temp[i]);
		return paramValues;
	}

	public List<String> splitTabItems(String strValues) {
		List<String> tabItems = new ArrayList<String>();
		String[] temp = strValues.split("\\|");
		for (int i = 0; i < temp.length; i++)
			tabItems.add(temp[i]);
		return tabItems;
	}

	public List<Datahelp> filterDatahelps(List<Datahelp> datahelps,
			List<String> filterIds) {
		List<Datahelp> filterDatahelps;
		// The input list comes back unchanged when either list is empty or when there are more
		// filter ids than entries.
		if (datahelps.size() == 0)
			return datahelps;
		if (filterIds.size() == 0)
			return datahelps;
		if (filterIds.size() >datahelps.size())
			return datahelps;
		filterDatahelps = new ArrayList<Datahelp>();
		// Matches keep the order of filterIds, not the order of the file.
		for (int i = 0; i < filterIds.size(); i++) {
			for (int j = 0; j < datahelps.size(); j++) {
				if (datahelps.get(j).getId().equals(filterIds.get(i)))
					filterDatahelps.add(datahelps.get(j));
			}
		}

		// Each override's name is parsed as a position in the filtered list, not as a param id,
		// and its items replace that entry's values; this call also refreshes removedIds and
		// selectedName.
		List<XmlStringListModel> paramValueList = loadParamValues();
		if (paramValueList != null&&filterDatahelps.size()>0) {
			for (int i = 0; i < paramValueList.size(); i++) {

				filterDatahelps.get(Integer.parseInt(paramValueList.get(i).getName())).setParamValueList(paramValueList.get(i).getItems());
			}
		}
		if (filterDatahelps.size() > 0 &&removedIds.size()>0) {
			for (int i = 0; i < removedIds.size(); i++) {
				for (int j = 0; j < filterDatahelps.size(); j++) {

					if (removedIds.get(i).equals(filterDatahelps.get(j).getId()))
						filterDatahelps.remove(j);
				}
			}
		}
		// When filtering leaves nothing, the unfiltered list is returned.
		if (filterDatahelps.size() > 0)
			return filterDatahelps;
		else
			return datahelps;
	}
}
