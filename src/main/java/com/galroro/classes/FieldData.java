package com.galroro.classes;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * No defaults, so every field starts null.
 */
public class FieldData {
	public String fieldName;
	public String fieldDesc;
	public String fieldType; //text,select,radio,checkbox
	public String fieldCaption; //for UI captions
	public ArrayList<String> fieldOptions; //case select,radio,checkbox fields
	public JSONObject profileJson;
	
}
