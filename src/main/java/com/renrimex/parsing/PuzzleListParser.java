/*
 * Builds the shared UIApplication.categories list of PuzzleData from a puzzle-list XML, with one
 * entry per puzzle element. loadPuzzles registers itself as the SAX handler and tries the cached
 * preference copy first, then a direct HTTP GET. After any exception it tries the cached copy
 * again or the bundled categories.xml asset. Each source replaces the list when its puzzles
 * element starts, so entries from a parse that failed part-way are dropped once a fallback reaches
 * that element.
 */
package com.renrimex.parsing;

import android.content.Context;
import android.util.Log;

import com.renrimex.UIApplication;
import com.renrimex.AppConstants;
import com.renrimex.util.AppUtils;
import com.renrimex.model.PuzzleData;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class PuzzleListParser extends DefaultHandler {

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		if (qName.equalsIgnoreCase("puzzles")) {
			UIApplication.categories = new ArrayList<PuzzleData>();
		} else if (qName.equalsIgnoreCase("puzzle")) {
			if (UIApplication.categories != null) {
				categoryName = atts.getValue(atts.getQName(0).toString());
				// Upper-cases only the first letter, so "animals" becomes "Animals". An empty name
				// throws here, which aborts the parse and sends control to the fallback.
				categoryName = categoryName.substring(0,1).toUpperCase() + categoryName.substring(1,categoryName.length());
				// Attributes are read by position: index 4, then the capitalized index 0, then 1,
				// 2 and 3. Their order in the XML therefore decides which constructor argument
				// each one fills.
				UIApplication.categories.add(new PuzzleData(atts.getValue(atts.getQName(4).toString()), categoryName,
						atts.getValue(atts.getQName(1).toString()), atts
								.getValue(atts.getQName(2).toString()),
								atts.getValue(atts.getQName(3).toString())
						));

			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (qName.equalsIgnoreCase("Categories")) {
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
	}
	String categoryName = "";
	
	int status = 0;
	

	/**
	 * Returns 1 when categories were loaded, -54 when the cached copy parsed to nothing, and 0
	 * when the download parsed to nothing. Returns -1 for a non-200 reply, 2 for the cache after
	 * an exception, and 33 for the bundled asset.
	 */
	public int loadPuzzles(Context ctx) throws IOException, ParserConfigurationException, SAXException {
		status = 0;
		
		SAXParserFactory sp = SAXParserFactory.newInstance();
		SAXParser spp = sp.newSAXParser();
		ParserAdapter parserAdapter = new ParserAdapter(spp.getParser());
		parserAdapter.setContentHandler(this);
		
		 try{

			AppUtils.downloadToPreferences(AppConstants.puzzleListUrl, "categories_xml");

			if (AppUtils.hasPreference("categories_xml")){
				
				String xml = UIApplication.preferences.getString("categories_xml", "");
				
				parserAdapter.parse(new InputSource(new StringReader(xml)));

				if (UIApplication.categories != null && UIApplication.categories.size() > 0){
				  status = 1;
				}else{
					status = -54;
				}
			}else{
				
			URL obj = new URL(AppConstants.puzzleListUrl);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
 
			con.setRequestMethod("GET");
			
			// Both connecting and reading give up after 3000 ms, which throws and sends control to
			// the fallback below.
			int timeout = 3000;
			con.setReadTimeout(timeout);
			con.setConnectTimeout(timeout);
 
			int responseCode = con.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				InputStream input = con.getInputStream();
				
				parserAdapter.parse(new InputSource(input));
				input.close();
				
				if (UIApplication.categories != null && UIApplication.categories.size() > 0){
					status = 1;
				}
				
			} else {
				Log.e("puzzle_logic", "bad response");
				status = -1;
			}
			con.disconnect();
			
			}
		}catch (Exception e) {
			
			// fall back to the cached copy, then to the bundled asset
			try{
				
				if (AppUtils.hasPreference("categories_xml")){
					
					String xml = UIApplication.preferences.getString("categories_xml", "");
					parserAdapter.parse(new InputSource(new StringReader(xml)));
					status = 2;
					
				}else{
					
					try (InputStream asset = ctx.getAssets().open("categories.xml")) {
						parserAdapter.parse(new InputSource(asset));
					}
					status = 33;
				}
				
			}catch(Exception ex){
				
				// Reached when the cached copy fails to parse. If the asset also fails, the
				// exception leaves this method to the caller.
				try (InputStream asset = ctx.getAssets().open("categories.xml")) {
					parserAdapter.parse(new InputSource(asset));
				}
				status = 33;
			}
		}
		
		return status;
	}

}
