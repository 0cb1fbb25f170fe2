/*
 * Loads the colouring-book catalogue from the colorbookinfo.json asset. The constructor reads the
 * whole file into json, then parseItems appends a ColorBookItem to items for each entry of the
 * "colorbook" array. loadItems must run first because it creates the list that parseItems fills. A
 * read failure is only printed.
 */
package com.fendavio.colorbookiap;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorBookReader {
	
	class ColorBookItem{
		String fullImageName = null;
		/**
		 * Only localPathFull is kept; the other arguments are ignored.
		 */
		public ColorBookItem(String itemID, String url, String localPathFull, String localPathLines, String checkSum, Boolean showFlg)
		{
			fullImageName = localPathFull;			
		}
	}
	AssetManager assets;
	AssetManager.AssetInputStream inputStream;
	BufferedReader reader;
	String json;
	List items;
	Activity activity;
	public ColorBookReader(Activity act) {
		if(activity == null){
			activity = act;
		}
		loadItems();
		parseItems();
	}
	public List getItems() {
		return items;
	}
	public void parseItems() {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.optJSONArray("colorbook");
			
			// Each entry must have all six keys, because getString and getBoolean throw on a
			// missing one. That exception ends the loop, and entries added before it stay in
			// items.
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject entry = jsonArray.getJSONObject(i);
				String itemId = entry.getString("itemid");				
				String url = entry.getString("url");
				String localPathFull = entry.getString("localpath_bg_full");
				String localPathLines = entry.getString("localpath_bg");
				String checkSum = entry.getString("checksum");
				Boolean showFlg = entry.getBoolean("show");
				items.add(new ColorBookItem(itemId, url, localPathFull, localPathLines, checkSum, showFlg));
			}			
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	public String readAssetJson() throws IOException {
		assets = activity.getResources().getAssets();
		inputStream = (AssetManager.AssetInputStream) assets.open("colorbookinfo.json");
		reader = new BufferedReader (new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();
				
		String line = null;
		// readLine strips line endings and they are not added back, so the file becomes one line
		// of text, which JSON parsing does not mind.
		while ((line = reader.readLine()) != null){
			stringBuilder.append(line);
		}
		reader.close();
		
		return stringBuilder.toString();
	}
	
	public void loadItems() {
		// Each call starts a new empty list, so calling loadItems then parseItems again does not
		// duplicate entries.
		items = new ArrayList();
		
		try {
			json = readAssetJson();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
