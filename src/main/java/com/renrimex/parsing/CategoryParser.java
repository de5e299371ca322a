/*
 * Loads one category's puzzle XML and appends a LevelProgress for each puzzle element to the
 * shared UIApplication.puzzles list. loadCategory registers itself as the SAX handler. It parses
 * the cached preference copy if one exists, otherwise fetches the URL directly, and on any
 * exception re-parses the cached copy. Only element attributes are used, and text is ignored.
 */
package com.renrimex.parsing;

import android.content.Context;
import android.util.Log;

import com.renrimex.AppConstants;
import com.renrimex.UIApplication;
import com.renrimex.util.AppUtils;
import com.renrimex.model.LevelProgress;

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

public class CategoryParser extends DefaultHandler {
	int status = 0;


	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		if (qName.equalsIgnoreCase("category")) {
			// The list is created only when absent, so earlier puzzles stay and new ones are
			// appended after them.
			if(UIApplication.puzzles == null)
				UIApplication.puzzles = new ArrayList<LevelProgress>();
		} else if (qName.equalsIgnoreCase("puzzle")) {
			if (UIApplication.puzzles != null) {
				// Attributes are read by position (index 2, then 0, then 1), so the XML must keep
				// that order. The first argument is the list size, so with 3 puzzles already held
				// the next one gets 3.
				currentPuzzle = new LevelProgress(UIApplication.puzzles.size(), atts.getValue(atts.getQName(2).toString()), atts.getValue(atts.getQName(0).toString()), atts.getValue(atts.getQName(1).toString()));
				UIApplication.puzzles.add(currentPuzzle);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
	}


	@Override
	public void characters(char[] ch, int start, int length) {
	}
	

	LevelProgress currentPuzzle;
	
	/**
	 * Returns 1 for a parsed cache or a download that leaves puzzles in the list. Returns 0 when
	 * the download yields none or an exception occurs with no cache, -1 for a non-200 reply, and 2
	 * when the cache is re-parsed after an exception.
	 */
	public int loadCategory(Context ctx, String id) throws ParserConfigurationException, SAXException {
		
		int status = 0;
		int result = 1;
		
		String url = AppConstants.categoryListUrl + id;
		String cacheKey = id + "_puzzle_xml";
		
		SAXParserFactory sp = SAXParserFactory.newInstance();
		SAXParser spp = sp.newSAXParser();
		ParserAdapter parserAdapter = new ParserAdapter(spp.getParser());
		parserAdapter.setContentHandler(this);
		
		 try{

			AppUtils.downloadToPreferences(url, cacheKey);

			if (AppUtils.hasPreference(cacheKey)){
				
				String xml = UIApplication.preferences.getString(cacheKey, "");
				
				parserAdapter.parse(new InputSource(new StringReader(xml)));

				// Only on the cached path, the puzzle list is also loaded when the master app is
				// flagged empty and no categories exist.
				if (UIApplication.masterAppEmpty && (UIApplication.categories == null || UIApplication.categories.size() <= 0))
					new PuzzleListParser().loadPuzzles(ctx);
				
			}else{
				
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
				con.setRequestMethod("GET");
				
				int timeout = 3000;
				con.setReadTimeout(timeout);
				con.setConnectTimeout(timeout);
	 
				int responseCode = con.getResponseCode();
				System.out.println("GET Response Code :: " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					
					InputStream input = con.getInputStream();
					
					parserAdapter.parse(new InputSource(input));
					input.close();
					
					// The count includes entries left over from earlier loads.
					result = (UIApplication.puzzles != null && UIApplication.puzzles.size() > 0) ? 1 : 0;
					
				} else {
					Log.e("puzzle_logic", "bad response");
					result = -1;
				}
				con.disconnect();
			
			}
			status = result;
		}catch (Exception e) {
			
			// fall back to the cached copy, if any
			try{
				
				if (AppUtils.hasPreference(cacheKey)){
					
					String xml = UIApplication.preferences.getString(cacheKey, "");
					parserAdapter.parse(new InputSource(new StringReader(xml)));
					status = 2;
					
				}
				
			}catch(Exception ex){
			}
		}
		
		return status;
	}

}
