/*
 * Reads a line-based text file into per-ESC groups of parameter records, then turns one chosen
 * group into display items. The constructor reads every line, from app assets as GB2312 or from a
 * file path as UTF-8, and passes each to parseLine. parseLine tracks the current [section] and the
 * current "<- ->" block, and it closes a block on "<= =>". Key=value lines count only in the "zh"
 * or "en" section that matches the stored language. getParseShowData then filters a block by its
 * tab_item IDs, applies the XML series overrides and deletions, and fills itemListData, numList
 * and numUpList.
 */
package com.talvefen.app.utils;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.Datahelp;
import com.talvefen.app.entity.DatahelpItem;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.entity.ValueRange;
import com.talvefen.app.entity.XmlParamModel;
import com.talvefen.app.entity.XmlSeriesModel;
import com.talvefen.app.entity.XmlVersionModel;
import com.talvefen.app.service.ClientDataHelp;
import com.talvefen.app.service.TalvefenService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * @Explain: 读取txt文本类
 */
public class ParseTxtFile {
	private String fileName;
	/**
	 * Recreated for every line by parseLine, so each completed param group is added to listData as
	 * a separate object.
	 */
	private Datahelp data;
	private DatahelpItem datahelpItem;
	/**
	 * 存放一个ESC下的列表
	 */
	private List<DatahelpItem> helpItemList = new ArrayList<DatahelpItem>();
	/**
	 * 一个ESC里面的数据
	 */
	private List<Datahelp> listData ;
	/**
	 * item
	 */
	private List<String> tabValuelist = new ArrayList<String>();
	/**
	 * 前缀
	 */
	private String currentSecion;
	/**
	 * <- ->
	 */
	private String currentESC;
	/**
	 * <= =>
	 */
	private String currentESCEnd;
	/**
	 *param参数 
	 */
	private String paramName ="";
	/**
	 * Pending param_ fields that carry over between lines until name and value are both non-empty;
	 * they are cleared after one Datahelp is built.
	 */
	private String paramValue="";
	private String paramValueId="";
	private String paramId="";
	/**
	 * Last raw tab_item string read; a block closed without its own tab_item line reuses the
	 * previous block's value.
	 */
	private String tabItem = "";
	/**
	 * 最后展示的数据List
	 */
	private List<TabItem> itemListData = new ArrayList<TabItem>();
	/**
	 * 旧的ID
	 */
	private List<Integer> numList = new ArrayList<Integer>();
	/**
	 * 读取APP上的ID
	 */
	private List<Integer> numUpList = new ArrayList<Integer>();
	/**
	 * Record IDs to drop, replaced by parseSeriesModels whenever a series version matches.
	 */
	private List<String> xmlDelItems = new ArrayList<String>();
	/**
	 * 同款型号
	 */
	private static String sameVersion = "";
	
	/**
	 * Without the flag the name is treated as a file path and decoded as UTF-8.
	 */
	public ParseTxtFile(Context context, String fileName){
		 this(context,fileName,false);
	}
	
	protected ArrayMap<String, Properties> sections = new ArrayMap<String, Properties>();
	public ParseTxtFile(Context context,String fileName,boolean isAsset){
		this.fileName = fileName;
    	BufferedReader bufReader = null;
    	String line = null;
    	try {
    		if ( isAsset ) {
    			bufReader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(fileName),"GB2312"));
    		}else {
    			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"UTF-8"));
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// If the source cannot be opened, all lists stay empty and the list getters below
    		// return null.
    		return;
    	}
    	
        try {
        while (true) {
            try {
				line = bufReader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				// A read error ends the loop the same way end of file does, so lines parsed before
				// it are kept.
				line = null;
			}
            if (line == null) { break; }
            parseLine(line);
         }
        } finally {
        try {
			bufReader.close();//关闭打开的文件
		} catch (IOException e) {
			e.printStackTrace();
		}
        }
    }
	
	/**
	 * 解析换行后的东西
	 * @param line
	 */
    private void parseLine(String line){
    	String trim = line.trim();
    	
    	data = new Datahelp();
    	
    	// For example "[en]" sets currentSecion to "en", which gates every later key=value line.
    	if ( trim.matches("\\[.*\\]") ) {
			currentSecion = trim.replaceFirst("\\[(.*)\\]", "$1");
		}else if (trim.matches("\\<-.*\\->")) { //<- ESC名称 ->
			currentESC = trim.replaceFirst("\\<-(.*)\\->", "$1");
			// A fresh list per "<- ->" block, so each closed block owns its own records.
			listData = new ArrayList<Datahelp>();
		}else if (trim.matches("\\<=.*\\=>")) {//<= ESC名称 =>  list
			currentESCEnd = trim.replaceFirst("\\<=(.*)\\=>", "$1");
			datahelpItem = new DatahelpItem();
			// A block that produced no records is not added to helpItemList.
			if (listData.size()!=0) {
				datahelpItem.setEsc_name(currentESC);
				datahelpItem.setTabItemList(getTabItems(tabItem));
				datahelpItem.setDatahelpList(listData);
				helpItemList.add(datahelpItem);
			}
		}// 只以key = value结尾的字符串
		else if (trim.matches(".*=.*")) {
			int firstPos =  trim.indexOf('=');// "="在字符串中的位置
			// Only the first underscore counts: in "param_valueid = 2" everything after it up to
			// '=' becomes the key.
			int underscorePos = trim.indexOf("_");// _在文本中的位置（当前行前缀）
			// A [section] line must come before any key=value line, because currentSecion is
			// dereferenced here.
			if (currentSecion.equals("zh")) {
				String language = CommonUtil.isOnNull(LocalData.findFirst(LocalData.class).getLanguage(),1);
				if (language.equals("简体中文")) {
					markParse(trim, firstPos, underscorePos);
				}
			}else if (currentSecion.equals("en")) {
				String language = CommonUtil.isOnNull(LocalData.findFirst(LocalData.class).getLanguage(),1);
				if (language.equals("English")) {
					markParse(trim, firstPos, underscorePos);
				}
			}
		}
    }
    // =号左边
    private void markParse(String trim,int firstPos,int underscorePos){
    	// Only lines starting with "param" or "tab" are recorded; all other keys are ignored.
    	if (trim.substring(0, 5).trim().equals("param")) {
    		parseData(trim, firstPos, underscorePos,"param");
		}
		if (trim.substring(0, 3).trim().equals("tab")) {
			parseData(trim, firstPos, underscorePos,"tab");
		}
    }
    // 记录数据
    private void parseData(String trim,int firstPos,int underscorePos, String prefix){
    	// Trace for "param_valueid=2": underscorePos 5, firstPos 13, key "valueid", value "2".
    	String key = trim.substring(underscorePos+1, firstPos).trim();// key一直取到等号前面
		if (prefix.equals("param")) {
			if (key.equals("id")) {  
				paramId =  trim.substring(firstPos+1).trim();
			}else if (key.equals("name")) {
				paramName =  trim.substring(firstPos+1).trim();
			}else if (key.equals("value")) {
				paramValue =  trim.substring(firstPos+1).trim();
			}else if (key.equals("valueid")) {
				paramValueId = trim.substring(firstPos+1).trim();
			}
		}else if (prefix.equals("tab")) {
			if (key.equals("item")) {
				tabItem = trim.substring(firstPos+1).trim();
				tabValuelist = getTabValueFromStr(tabItem);
			}
		}
		// A record is emitted on the line that completes name and value, so id and valueid must
		// appear before the later of those two or they go to the next record.
		if(!"".equals(paramName) && !"".equals(paramValue)){
			data.setId(paramId);
			data.setParam_name(paramName);
			data.setParam_valueid(paramValueId);
			// For example "Low|Mid|High" becomes three entries.
			data.setParamValueList(getTabItems(paramValue));  //赋值的是数组
			listData.add(data);
			paramName="";
			paramValue="";
			paramValueId="";
			paramId="";
		}
    }
    
    /**
     * 根据"|"符号拆分数据
     * @return itemList
     */
    public List<String> getTabItems(String value) {//根据"|"符号拆分数据
    	String[] itemArr;
    	List<String> itemList= new ArrayList<String>();
    	// String.split drops trailing empty pieces: "a||b" gives a, "", b, while "a|b|" gives a,
    	// b.
    	itemArr = value.split("\\|");//根据“|”分割。
	    for(int i=0;i<itemArr.length;i++)
	    {
	    	itemList.add(itemArr[i]);//加入一个数据到 ArrayList 
	    }
	    return itemList;
    }
    public List<String> getParamValueList(String value) {
    	String[] itemArr;
    	List<String> itemList= new ArrayList<String>();
    	itemArr = value.split("\\|");
	    for(int i=0;i<itemArr.length;i++)
	    {
	    	itemList.add(itemArr[i]);
	    }
	    return itemList;
    }
    public List<Datahelp> getListData(){// 取出 list
    	if (null==listData) {
			return null;
		}
    	return listData;
    }
    
    public List<String> getTabValue(int position){
    	String[] itemArr;
    	List<String> itemList= new ArrayList<String>();
    	// position indexes the pieces of the last tab_item, and that piece is split on '|' again.
    	itemArr = tabValuelist.get(position).split("\\|");
	    for(int i=0;i<itemArr.length;i++)
	    {
	    	itemList.add(itemArr[i]);
	    }
	    return itemList;
    }
    public List<String> getTabValueFromStr(String tabValue){
    	String[] itemArr;
    	List<String> itemList= new ArrayList<String>();
    	itemArr = tabValue.split("\\|");
	    for(int i=0;i<itemArr.length;i++)
	    {
	    	itemList.add(itemArr[i]);
	    }
	    return itemList;
    }
    public String getParamName(int valueId){
    	if (listData==null) {
    		return null;
		}
    	for (int i = 0; i < listData.size(); i++) {
			// Searches only the most recent block's listData; a non-numeric id makes
			// Integer.valueOf throw NumberFormatException.
			if (Integer.valueOf(listData.get(i).getId())==valueId) {
				return listData.get(i).getParam_name();
			}
		}
    	return null;
    }
    
    /**
     * 按tab_item里的ID顺序取出要显示的数据，并按xml配置更改取值、删除项
     * @param datahelps  一个ESC下的全部数据
     * @param escinfos  tab_item里的ID
     * @return 筛选后的数据，没有筛选结果时返回datahelps
     */
    @SuppressWarnings("unused")
	public List<Datahelp> getUpDatahelpList(List<Datahelp> datahelps,List<String> escinfos){
    	List<Datahelp> datahelpsList = datahelps;
    	List<Datahelp> datahelp2List = new ArrayList<Datahelp>();
    	
    	// The input is returned unchanged when either list is empty or when there are more IDs
    	// than records.
    	if (datahelps.size()==0||escinfos.size()==0) {
			return datahelps;
		}
    	if(escinfos.size()> datahelps.size()){
    		return datahelps;
    	}
    	
    	// The output follows escinfos order, not file order, and a repeated ID adds the same
    	// record again.
    	for (int i = 0; i < escinfos.size(); i++) {
			for (int j = 0; j < datahelps.size(); j++) {
				if(datahelps.get(j).getId().equals(escinfos.get(i))){
					datahelp2List.add(datahelps.get(j));
				}
			}
		} 
    	
    	// Also refreshes xmlDelItems, which the deletion step below depends on.
    	List<XmlParamModel> paramList = parseSeriesModels();
    	//更改
    	if(paramList != null && datahelp2List.size()>0){
	    	for (int i = 0; i < paramList.size(); i++) {
	    		// The XML param id is used as a position in the filtered list, not matched against
	    		// record IDs: id "0" replaces the value list of the first entry.
	    		datahelp2List.get(Integer.parseInt(paramList.get(i).getId())).setParamValueList(paramList.get(i).getValues());
	    	}
    	}
    	
    	//删除
    	if(datahelp2List.size() > 0 && xmlDelItems.size() > 0){
    		for (int i=0; i<xmlDelItems.size(); i++) {
    			for (int j= 0; j< datahelp2List.size(); j++) {
    				if(xmlDelItems.get(i).equals(datahelp2List.get(j).getId())){
	    				datahelp2List.remove(j);
	    				// Steps back after a removal so the element shifted into slot j is checked
	    				// too.
	    				j--;
    				}
    			}
    		}
    	}
    	
    	// If every record was removed or none matched, the full input list is returned.
    	if (datahelp2List.size()>0) {
			datahelpsList = datahelp2List;
		}
		return datahelpsList;
    }
    
    private List<XmlParamModel> parseSeriesModels(){
    	NetInfo netInfo = ClientDataHelp.getNetInfos();
    	List<XmlSeriesModel> xmlSeriesModels = TalvefenService.getSeriesModels();
    	
    	List<XmlVersionModel> xmlVersionList ;
    	List<XmlParamModel> paramList = null;
    	if(xmlSeriesModels.size() > 0){
    		for (int i = 0; i < xmlSeriesModels.size(); i++) {
    			// A series matches on getEsc2Str and needs a non-empty getEsc3Str; a version
    			// matches when esc3 contains its name, and a later match overrides an earlier one.
    			if(netInfo.getEsc2Str().equals(xmlSeriesModels.get(i).getName()) && !netInfo.getEsc3Str().equals("")){
    				xmlVersionList = xmlSeriesModels.get(i).getVersionList();
    				for (int j = 0; j < xmlVersionList.size(); j++) {
						if(netInfo.getEsc3Str().contains(xmlVersionList.get(j).getName())){
							paramList = xmlVersionList.get(j).getItemList();
							sameVersion = xmlVersionList.get(j).getName();
							xmlDelItems = xmlVersionList.get(j).getDel_items();
						}
					}
    			}	
			}
    	}
		// Null when no version matched, which makes the caller skip the override step.
		return paramList;
    }
    
    /**
     * 选项名称
     * @param position
     * @return
     */
    public String getTabName(int position){
    	// Returns an empty string for every position.
    	return "";
    }
    /**
     * 需要显示的ID数值
     * @param escName
     */
    public void getParseShowData(String escName){
    	 if (helpItemList.size()==0) {
    		 return;
    	 }
    	 for (int i = 0; i < helpItemList.size(); i++) {
    		if (helpItemList.get(i).getEsc_name().equals(escName)) {
    			// dataLists may be the unfiltered fallback, so the tab ID check below decides what
    			// is shown.
    			List<Datahelp> dataLists = getUpDatahelpList(helpItemList.get(i).getDatahelpList(),helpItemList.get(i).getTabItemList());
    			// [Id值=item里的ID、][paramName=item里名称][item里具体值=][paramValue=item值][valueRangeList=具体显示里的值]
    			for (int j = 0; j < dataLists.size(); j++) {
    				TabItem tabItem = new TabItem();
    				tabItem.setId(Integer.valueOf(dataLists.get(j).getId()));
    				tabItem.setItem_name(dataLists.get(j).getParam_name());
    				tabItem.setValueId(Integer.valueOf(dataLists.get(j).getParam_valueid()));
    				// numList grows only while this block has more records than it holds. With 4
    				// records, the first call appends all four initial valueids and a second call
    				// appends none.
    				if (dataLists.size()>numList.size()) {// 记录初始的valueid
    					numUpList.add(Integer.valueOf(dataLists.get(j).getParam_valueid()));
						numList.add(Integer.valueOf(dataLists.get(j).getParam_valueid()));
						
					}
    				List<String> paramValues = dataLists.get(j).getParamValueList();
    				// valueid is a position in the value list: valueid "1" with "Low|Mid|High"
    				// selects "Mid".
    				tabItem.setItem_value(paramValues.get(Integer.valueOf(dataLists.get(j).getParam_valueid())));
    				// 具体的选项数值
    				List<ValueRange> valueRanges = new ArrayList<>();
    				for (int k = 0; k < paramValues.size(); k++) {
    					ValueRange valueRange = new ValueRange();
    					// keyId is the option's position, matching the indexing that valueid uses.
    					valueRange.setKeyId(k);
						valueRange.setValue(paramValues.get(k));
						valueRanges.add(valueRange);
					}
    				tabItem.setValueRangeList(valueRanges);
    				
    				// An item is added once for each matching tab ID, so records not listed in
    				// tab_item are left out.
    				for (int k = 0; k < helpItemList.get(i).getTabItemList().size(); k++) {
						if (helpItemList.get(i).getTabItemList().get(k).equals(dataLists.get(j).getId())) {
							itemListData.add(tabItem);
						}
					}
				}
    		}
		}
    }
  
    
    /**
     * Null instead of an empty list when nothing has been recorded.
     */
    public List<Integer> getNumList() {
    	if (numList.size()==0) {
			return null;
		}
		return numList;
	}
    
    public List<Integer> getNumUpList() {
    	if (numUpList.size()==0) {
			return null;
		}
		return numUpList;
	}
    
	public List<TabItem> getItemListData() {
		if (itemListData.size()==0) {
			return null;
		}
		return itemListData;
	}
	/**
	 * Static, so it holds the version matched by whichever instance last called parseSeriesModels.
	 */
	public static String getSameVersion() {
		return sameVersion;
	}
	
	
}
