/*
 * Parses a WISPr-style XML reply string once, at construction, with a SAX handler that fills plain
 * fields, then exposes them through getters gated on the parsed message type. The handler's
 * startElement picks the reply kind from the root element name and chooses which field the
 * following text goes into by setting txtNode. characters then writes that field, and endElement
 * clears the choice. Several element names share one field (LocationName and ReplyMessage both
 * fill text), so getters check msgType to decide which meaning a field has and return "" or -1
 * when the type does not match.
 */
package com.nordetra.android.mobilesz;

import android.util.Log;
import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class WisprReply {
	/**
	 * Text-target codes are a group code times 100 plus an index, e.g. N_S3 = 2*100+3 = 203, which
	 * keeps every target distinct from N_MT and N_RC.
	 */
	private static final int N_NONE = 0;
	private static final int N_MT = 1;
	private static final int N_RC = 2;	
	private static final int N_I1 = N_MT*100 + 1;
	private static final int N_I2 = N_MT*100 + 2;	
	private static final int N_S1 = N_RC*100 + 1;	
	private static final int N_S2 = N_RC*100 + 2;
	private static final int N_S3 = N_RC*100 + 3;
	private static final int N_S4 = N_RC*100 + 4;		
	
	
	/**
	 * IsSuccess compares rc against RC_AUTH_SUCCESS for authentication replies and against
	 * RC_LOFF_SUCCESS for logoff replies.
	 */
	private static final int RC_AUTH_SUCCESS = 50;
	private static final int RC_AUTH_RADIUSERR = 102;
	private static final int RC_AUTH_WRONGPWD = 100;
	private static final int RC_AUTH_NORADIUS = 105;
	private static final int RC_LOFF_SUCCESS = 150;
	private static final int RC_ERROR = 255;
	
	public static enum REP_TYPE{
		REP_UNKNOW,
		REP_REDIRECT,
		REP_AUTHREP,
		REP_LOGOFFREP
	};

	/**
	 * msgType holds the number read from MessageType and is compared against these; it stays
	 * MSG_UNKNOW (0) when the element is absent or its text is not an integer.
	 */
	public static final int MSG_UNKNOW = 0;
	public static final int MSG_REDIRECT = 100;	
	public static final int MSG_AUTHREP = 120;
	public static final int MSG_LOGOFFREP = 130;	

	private REP_TYPE repType = REP_TYPE.REP_UNKNOW;
	private int msgType = MSG_UNKNOW;
	private int rc;
	private String procedure;
	private int number;
	private String text;
	private String primaryUrl;
	private String secondaryUrl;
	/**
	 * Selects which field receives the current element's text; with N_NONE the switch in
	 * characters matches nothing and the text is dropped.
	 */
	private int txtNode = N_NONE;	

	private class xmlHandle implements ContentHandler {
		/**
		 * Collects the current element's text; startElement replaces it with a fresh builder so
		 * text from one element never carries into the next.
		 */
		private StringBuilder builder = null;
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one element's text in several chunks, so each chunk is appended and
			// the whole buffer is re-read on every call: "12" split as "1","2" sets number to 1,
			// then 12.
			builder.append(ch, start, length);
			switch(txtNode){
			case N_I1:
				try {
					// A non-numeric value is logged and leaves the previous value in place.
					number = Integer.valueOf(builder.toString());
				} catch (NumberFormatException e) {
					Log.v("N_I1", e.getLocalizedMessage());
				}
				break;
			case N_I2:
				break;
			case N_MT:
				try {
					msgType = Integer.valueOf(builder.toString());
				} catch (NumberFormatException e) {
					Log.v("N_MT", e.getLocalizedMessage());
				}
				break;
			case N_RC:
				try {
					rc = Integer.valueOf(builder.toString());
				} catch (NumberFormatException e) {
					Log.v("N_RC", e.getLocalizedMessage());
				}
				break;
			case N_S1:
				primaryUrl = builder.toString();	//login or logoff url
				break;
			case N_S2:
				secondaryUrl = builder.toString();	//abortlogin or loginresults url
				break;
			case N_S3:
				text = builder.toString();
				break;
			case N_S4:
				procedure = builder.toString();
				break;
			}
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Clearing the target here means text after a nested child closes, or between
			// elements, is not stored.
			txtNode = N_NONE;     
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			builder = new StringBuilder();
			// The reply-kind names only set repType and leave txtNode as it was. AccessLocation
			// and KeepAlive both go to number, so its meaning depends on msgType.
			if (localName.equals("Redirect")) {
				repType = REP_TYPE.REP_REDIRECT;		        
			} else if(localName.equals("AuthenticationReply")){
				repType = REP_TYPE.REP_AUTHREP;                
			} else if(localName.equals("LogoffReply")){
				repType = REP_TYPE.REP_LOGOFFREP;                
			}
			else if(localName.equals("MessageType")){
				txtNode = N_MT;
			}else if(localName.equals("ResponseCode")){
				txtNode = N_RC;
			}else if(localName.equals("AccessLocation") || localName.equals("KeepAlive")){
				txtNode = N_I1;
			}else if(localName.equals("LoginURL")||localName.equals("LogoffURL")){
				txtNode = N_S1;
			}else if(localName.equals("AbortLoginURL")||localName.equals("LoginResultsURL")){
				txtNode = N_S2;
			}else if(localName.equals("LocationName")||localName.equals("ReplyMessage")){
				txtNode = N_S3;
			}else if(localName.equals("AccessProcedure")){
				txtNode = N_S4;
			}
			
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
			
		}
		
	}
	
	/**
	 * Parse errors are logged and swallowed, so a malformed reply yields whatever fields were read
	 * before the error, with defaults for the rest.
	 */
	private void parse(final String utf8Rep){
		try {
			Xml.parse(utf8Rep, new xmlHandle());        
		} catch (Exception e) {
			Log.v("parse", e.getLocalizedMessage());
		}
  
	}

	public WisprReply(final String utf8Rep){
		parse(utf8Rep);
	}
	
	public REP_TYPE GetType(){
		return repType;
	}
	public int GetMessageType(){
		return msgType;
	}
	public int GetResponseCode(){
		return rc;
	}
	/**
	 * Each gated getter returns "" (or -1 for the location number) when msgType is not the type
	 * whose fields it reads.
	 */
	public String GetAccessProcedure(){
		if(msgType == MSG_REDIRECT)
			return procedure;

		return "";
	}
	public int GetAccessLocation(){
		if(msgType == MSG_REDIRECT)
			return number;

		return -1;
	}
	public String GetLocationName(){
		if(msgType == MSG_REDIRECT)
			return text;
		return "";
	}
	public String GetLoginURL(){
		if(msgType == MSG_REDIRECT)
			return primaryUrl;
		return "";
	}
	public String GetAbortLoginURL(){
		if(msgType == MSG_REDIRECT)
			return secondaryUrl;
		return "";
	}
	public String GetReplyMessage(){
		if(msgType == MSG_AUTHREP)
			return text;
		return "";
	}
	public String GetLoginResultsURL(){
		if(msgType == MSG_AUTHREP)
			return secondaryUrl;
		return "";
	}	
	public String GetLogoffURL(){
		if(msgType == MSG_AUTHREP)
			return primaryUrl;
		return "";
	}
	
	/**
	 * number holds the KeepAlive value here; true only for an authentication reply whose KeepAlive
	 * text was exactly 1.
	 */
	boolean KeepAliveEnabled(){
		if(msgType == MSG_AUTHREP){
			return number == 1;
		}
		
		return false;
	}
	
	/**
	 * Example: msgType 120 with rc 50 gives true, and with rc 100 gives false; msgType 0 gives
	 * false; any other msgType, such as 100 for a redirect, falls out of the switch and gives
	 * true.
	 */
	boolean IsSuccess(){
		switch(msgType){
		case MSG_AUTHREP:
			if(rc != RC_AUTH_SUCCESS)
				return false;
			break;
		case MSG_LOGOFFREP:
			if( rc != RC_LOFF_SUCCESS)
				return false;
			break;
		case MSG_UNKNOW:
			return false;
		}
	
		return true;
	}

}
