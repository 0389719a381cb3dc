package com.talvefen.app.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One parameter as read from a config file: id, name, default value index and the
 * "|"-separated values, all kept as text.
 */
public class Datahelp implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String param_name;
    private String param_valueid;
    private List<String> paramValueList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParam_name() {
        return param_name;
    }

    public void setParam_name(String param_name) {
        this.param_name = param_name;
    }

    public String getParam_valueid() {
        return param_valueid;
    }

    public void setParam_valueid(String param_valueid) {
        this.param_valueid = param_valueid;
    }

    public List<String> getParamValueList() {
        return paramValueList;
    }

    public void setParamValueList(List<String> paramValueList) {
        this.paramValueList = paramValueList;
    }
}
