/*
 * Serializes values in AMF0 form onto a PacketBuffer through the inherited Write methods, each
 * value as a type marker byte followed by its payload. WriteAmf0(Object) picks an overload by
 * runtime class. The list and RtmpAmfObject overloads call back into it. Object bodies reuse the
 * string overload without its marker to write property names.
 */
package kr.solsavel.rtmp;

import java.util.ArrayList;
import java.util.Map;

import kr.solsavel.common.EndianBinaryWriter;
import kr.solsavel.common.PacketBuffer;

public class RtmpEndianBinaryWriter extends EndianBinaryWriter {
	public RtmpEndianBinaryWriter(PacketBuffer packetBuffer) {
		super(packetBuffer);
	}

	public void WriteAmf0(double value) throws Exception {
		Write((byte)RtmpAmf0Types.Number);
		Write(value);
	}

	/**
	 * Null, and any class not tested here, writes nothing.
	 */
	public void WriteAmf0(Object value) throws Exception {
		if (value instanceof Double)
			WriteAmf0(((Double)value).doubleValue());
		else
		if (value instanceof Boolean)
			WriteAmf0(((Boolean)value).booleanValue());
		else
		if (value instanceof String)
			WriteAmf0((String)value);
		else
		if (value instanceof RtmpAmfNull)
			WriteAmf0Null();
		else
		if (value instanceof RtmpAmfObject)
			WriteAmf0((RtmpAmfObject)value);
	}

	public void WriteAmf0(String string) throws Exception {
		WriteAmf0(string, false);
	}

	/**
	 * With shortString true the type marker is left out, which is the form used for property keys.
	 * The length prefix counts UTF-8 bytes, not chars, so "é" gives 2.
	 */
	public void WriteAmf0(String string, boolean shortString) throws Exception {
		if (!shortString)
			Write((byte)RtmpAmf0Types.String);
		byte[] buffer = string.getBytes("UTF-8");
		Write((short)buffer.length);
		Write(buffer);
	}

	public void WriteAmf0(ArrayList<Object> objects) throws Exception {
		WriteAmf0(objects, 0);
	}

	/**
	 * Skips the first startIndex elements. For [a, b, c] with startIndex 2, only c is written; 0
	 * or less writes all of them.
	 */
	public void WriteAmf0(ArrayList<Object> objects, int startIndex) throws Exception {
		int i = 0;
		for (Object obj: objects) {
			if (i++ >= startIndex)
				WriteAmf0(obj);
		}
	}

	public void WriteAmf0(RtmpAmfObject amfObject) throws Exception {
		switch (amfObject.Type) {
		case RtmpAmf0Types.Number : WriteAmf0(amfObject.Number); break;
		case RtmpAmf0Types.Boolean : WriteAmf0(amfObject.Boolean); break;
		case RtmpAmf0Types.String : WriteAmf0(amfObject.String); break;
		// Object and EcmaArray share one body. Only EcmaArray adds an entry count after its
		// marker, and that count includes Nulls.
		case RtmpAmf0Types.Object :
		case RtmpAmf0Types.EcmaArray :
			if (amfObject.Type == RtmpAmf0Types.Object)
				Write((byte)RtmpAmf0Types.Object);
			else {
				Write((byte)RtmpAmf0Types.EcmaArray);
				Write(
						amfObject.Booleans.size() +
						amfObject.Numbers.size() +
						amfObject.Strings.size() +
						amfObject.Nulls);
			}
			// Entries go out as strings, then numbers, then booleans, each as a marker-less key
			// followed by a typed value.
			for (Map.Entry<String, String> entry : amfObject.Strings.entrySet()) {
				WriteAmf0(entry.getKey(), true);
				WriteAmf0(entry.getValue());
			}
			for (Map.Entry<String, Double> entry : amfObject.Numbers.entrySet()) {
				WriteAmf0(entry.getKey(), true);
				WriteAmf0(entry.getValue());
			}
			for (Map.Entry<String, Boolean> entry : amfObject.Booleans.entrySet()) {
				WriteAmf0(entry.getKey(), true);
				WriteAmf0(entry.getValue());
			}
			// Two zero bytes form a zero-length key, which together with the ObjectEnd marker
			// closes the property list.
			Write((byte)0);
			Write((byte)0);
			Write((byte)RtmpAmf0Types.ObjectEnd);
			break;
		case RtmpAmf0Types.Null :
			WriteAmf0Null();
			break;
		// Types not listed write nothing.
		default :
		}
	}

	public void WriteAmf0(boolean value) throws Exception {
		Write((byte)RtmpAmf0Types.Boolean);
		Write(value);
	}

	public void WriteAmf0Null() throws Exception {
		Write((byte)RtmpAmf0Types.Null);
	}

}
