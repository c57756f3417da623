/*
 * Holds one AMF0 value: Type selects it, the number, string, boolean and strict-array constructors
 * set Type together with the matching field, and property values are kept in separate maps per
 * kind, keyed by property name.
 */
package kr.solsavel.rtmp;

import java.util.HashMap;

public class RtmpAmfObject {
	public int Type                      	= RtmpAmf0Types.Object;
	public double Number                 	= 0;
	public String String                  	= "";
	public boolean Boolean               	= false;
	public double[] StrictArray         	= null;
	public HashMap<String, Double> Numbers		= new HashMap<String, Double>();
	public HashMap<String, String> Strings		= new HashMap<String, String>();
	public HashMap<String, Boolean> Booleans	= new HashMap<String, Boolean>();
	public HashMap<String, RtmpAmfObject> Objects	= new HashMap<String, RtmpAmfObject>();
	/**
	 * A plain counter, so no name is stored alongside it.
	 */
	public int Nulls						= 0;
	
	// Temporary usage
	public String CurrentProperty			= "";
	
	/**
	 * Type keeps its default of RtmpAmf0Types.Object.
	 */
	public RtmpAmfObject() {
	}
	
	public RtmpAmfObject(int type) {
		Type = type;
	}
	
	public RtmpAmfObject(double number) {
		Type = RtmpAmf0Types.Number;
		Number = number;
	}
	
	public RtmpAmfObject(String str) {
		Type = RtmpAmf0Types.String;
		String = str;
	}
	
	public RtmpAmfObject(boolean boolValue) {
		Type = RtmpAmf0Types.Boolean;
		Boolean = boolValue;
	}
	
	public RtmpAmfObject(double[] strictArray) {
		Type = RtmpAmf0Types.StrictArray;
		StrictArray = strictArray;
	}
}
