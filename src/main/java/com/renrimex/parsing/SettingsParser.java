/*
 * Reads the bundled settings.xml asset into public static fields shared by the whole app, one
 * field per known element name. characters collects text into a buffer that startElement resets.
 * endElement trims that text and stores it in the field whose name matches the tag, ignoring case,
 * so only leaf elements carry useful text. loadSettings must be the entry point, because it sets
 * the Context that endElement reads. A tag that is absent leaves its field at its previous value,
 * or at null or 0 on the first load.
 */
package com.renrimex.parsing;

import android.content.Context;

import com.Fantasy.Slide.Puzzle.Pictures.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SettingsParser extends DefaultHandler {

	/**
	 * Stays null until the first element starts; characters creates it if text arrives earlier.
	 */
	StringBuffer textBuffer = null;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// Because the buffer is reset on every start, a parent's closing tag sees only the text
		// collected since its last descendant opened, not its own full content.
		textBuffer = new StringBuffer();
	}
	
	/**
	 * Holds the trimmed text of the most recently closed element.
	 */
	public String text;

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		
		// Trimming drops the indentation and line breaks around a value, so "\n  5\n" becomes "5".
		text = textBuffer.toString().trim();
		// The chain sets at most one field per tag, and an unknown tag changes nothing.
		if (qName.equalsIgnoreCase("jigsaw")) {
			jigsaw = text;
		}else
		if (qName.equalsIgnoreCase("slide")) {
			slide = text;
		}else
		if (qName.equalsIgnoreCase("category")) {
			category = text;
		}else
		if (qName.equalsIgnoreCase("categoryName")) {
			categoryName = text;
		}else
		if (qName.equalsIgnoreCase("nativesHome")) {
			nativesHome = text;
		}else
		if (qName.equalsIgnoreCase("nativesChoice")) {
			nativesChoice = text;
		}else
		if (qName.equalsIgnoreCase("nativesFinish")) {
			nativesFinish = text;
		}else
		if (qName.equalsIgnoreCase("nativesPause")) {
			nativesPause = text;
		}else
		if (qName.equalsIgnoreCase("nativesFinishColor")) {
			nativesFinishColor = text;
		}else
		if (qName.equalsIgnoreCase("nativesChoiceColor")) {
			nativesChoiceColor = text;
		}else
		if (qName.equalsIgnoreCase("nativesPauseColor")) {
			nativesPauseColor = text;
		}else
		if (qName.equalsIgnoreCase("showStartInterstitialOnFirstLunch")) {
			showStartInterstitialOnFirstLunch = text;
		}else
		if (qName.equalsIgnoreCase("dailyRewardRewardColor")) {
			dailyRewardRewardColor = text;
		}else
		if (qName.equalsIgnoreCase("dailyRewardTimerColor")) {
			dailyRewardTimerColor = text;
		}else
		if (qName.equalsIgnoreCase("hintTextColor")) {
			hintTextColor = text;
		}else
		if (qName.equalsIgnoreCase("timeTextColor")) {
			timeTextColor = text;
		}else
		if (qName.equalsIgnoreCase("puzzleSizeTextColor")) {
			puzzleSizeTextColor = text;
		}else
		if (qName.equalsIgnoreCase("inappTitleColor")) {
			inappTitleColor = text;
		}else
		if (qName.equalsIgnoreCase("removeAdsPriceColor")) {
			removeAdsPriceColor = text;
		}else
		if (qName.equalsIgnoreCase("packPriceColor")) {
			packPriceColor = text;
		}else
		if (qName.equalsIgnoreCase("nameTextColor")) {
			nameTextColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardTitleColor")) {
			leaderboardTitleColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardUserRankColor")) {
			leaderboardUserRankColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardUserNameColor")) {
			leaderboardUserNameColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardUserScoreColor")) {
			leaderboardUserScoreColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardEntryRankColor")) {
			leaderboardEntryRankColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardEntryNameColor")) {
			leaderboardEntryNameColor = text;
		}else
		if (qName.equalsIgnoreCase("leaderboardEntryScoreColor")) {
			leaderboardEntryScoreColor = text;
		}else
		if (qName.equalsIgnoreCase("startHints")) {
			// Text that is not a whole number throws NumberFormatException, which ends the parse.
			// Fields set before it keep their new values, later ones keep their old values, and
			// loadSettings returns -1.
			startHints = Integer.parseInt(text);
		}else
		if (qName.equalsIgnoreCase("bonusHints")) {
			bonusHints = Integer.parseInt(text);
		}else
		if (qName.equalsIgnoreCase("bonusTime")) {
			// Parsed as a long, unlike the other numeric settings, which are ints.
			bonusTime = Long.parseLong(text);
		}else
		if (qName.equalsIgnoreCase("unlockedPuzzles")) {
			unlockedPuzzles = Integer.parseInt(text);
		}
		
		// special offer colors are only read when in-app purchases are enabled
		if (ctx.getString(R.string.enableInApps).equalsIgnoreCase("YES")){
			if (qName.equalsIgnoreCase("specialOfferNameColor")) {
				specialOfferNameColor = text;
			}else
			if (qName.equalsIgnoreCase("specialOfferAdsColor")) {
				specialOfferAdsColor = text;
			}else
			if (qName.equalsIgnoreCase("specialOfferHintsColor")) {
				specialOfferHintsColor = text;
			}else
			if (qName.equalsIgnoreCase("specialOfferPriceColor")) {
				specialOfferPriceColor = text;
			}
		}
	}
	
	/**
	 * These fields are static, so every instance and caller sees the values from the latest load.
	 */
	public static String jigsaw;
	public static String slide;
	public static String category;
	public static String categoryName;
	public static String nativesHome;
	public static String nativesChoice;
	public static String nativesFinish;
	public static String nativesPause;
	public static String nativesFinishColor;
	public static String nativesChoiceColor;
	public static String nativesPauseColor;
	public static String dailyRewardRewardColor;
	public static String dailyRewardTimerColor;
	public static String hintTextColor;
	public static String timeTextColor;
	public static String puzzleSizeTextColor;
	public static String inappTitleColor;
	public static String removeAdsPriceColor;
	public static String packPriceColor;
	public static String nameTextColor;
	public static String specialOfferNameColor;
	public static String specialOfferAdsColor;
	public static String specialOfferHintsColor;
	public static String specialOfferPriceColor;
	public static String showStartInterstitialOnFirstLunch;
	
	public static String leaderboardTitleColor;
	public static String leaderboardUserRankColor;
	public static String leaderboardUserNameColor;
	public static String leaderboardUserScoreColor;
	
	public static String leaderboardEntryRankColor;
	public static String leaderboardEntryNameColor;
	public static String leaderboardEntryScoreColor;
	
	/**
	 * Stays 0 until a startHints element is parsed.
	 */
	public static int startHints;
	public static int bonusHints;
	public static long bonusTime;
	public static int unlockedPuzzles;
	
	/**
	 * Set by loadSettings before parsing and used only to read the in-app string resource.
	 */
	Context ctx;

	@Override
	public void characters(char[] ch, int start, int length) {
		if (textBuffer == null)
			textBuffer = new StringBuffer();
		// Appends rather than replaces, since a parser may deliver one element's text over several
		// calls.
		textBuffer.append(ch, start, length);
	}
	

	/**
	 * Returns 1 once the whole asset has parsed and -1 if anything threw, such as a missing asset
	 * or a bad number. The error is printed, not rethrown.
	 */
	public int loadSettings(Context ctx) {
		int status = -1;
		this.ctx = ctx;
		
		 try{

			SAXParserFactory sp = SAXParserFactory.newInstance();
			SAXParser spp = sp.newSAXParser();
			 ParserAdapter parserAdapter = new ParserAdapter(spp.getParser());
			parserAdapter.setContentHandler(this);

			parserAdapter.parse(new InputSource(ctx.getAssets().open("settings.xml")));
			status = 1;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return status;
	}

}
