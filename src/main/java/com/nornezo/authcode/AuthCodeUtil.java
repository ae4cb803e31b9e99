/*
 * Reversible string token scheme. Encoding prefixes the text with a 10-digit expiry time and a
 * 16-character MD5 checksum, XORs it with a 128-entry RC4-style keystream, Base64-encodes the
 * result and puts a 4-character salt in front. Decoding reverses these steps. It returns the text
 * only when the checksum matches and the expiry is zero or still in the future; otherwise it
 * returns an empty string.
 */
package com.nornezo.authcode;

import java.util.Formatter;

public class AuthCodeUtil {
	
	public static final String OPERATION_DECODE_NAME = "DECODE";
	public static final String OPERATION_ENCODE_NAME = "ENCODE";
	/**
	 * 60*60*24*365*10 = 315360000 seconds, which is ten 365-day years.
	 */
	public static int EXPIRE_TIME = 60 * 60 * 24 * 365 * 10;
	public static final String KEY = "12345678";
	public static final String SAFE_KEY = "";
	private static String removeLineBreaks(String str){
		StringBuffer buffer = new StringBuffer();
		for(int i= 0; i< str.length(); i++){
			char tmp = str.charAt(i);
			if(tmp!='\n' && tmp!='\r'){
				// Only CR and LF are dropped, so the Base64 token stays on a single line.
				buffer.append(str.subSequence(i, i+1));
			}
		}
		return new String(buffer);
	}
	public static String authCode(String string, String key,String operation) {
		int key_length = 128; 
		string = escapeNonLatin(string);
		int expiry = EXPIRE_TIME;
		// An empty key falls back to KEY, and the key is then hashed to a 32-character MD5 hex
		// string.
		key = "".equals(key) ? KEY : key;
		key = MD5.getMD5(key);
		String key_a;
		String key_c;
		String cryptkey;
		key_a = MD5.getMD5(key.substring(0, 16));
		key_c = MD5.getMD5(key.substring(16, 32));
		String keyb;
		if(OPERATION_DECODE_NAME.equals(operation)){
			// The salt keyb is always 4 characters. On encode it is the last 4 hex digits of MD5
			// of the current Unix second, because 32 - 28 = 4. On decode it is read back from the
			// front of the token.
			keyb = string.substring(0, 4);
		}else{
			keyb = MD5.getMD5(Long.toString(System.currentTimeMillis()/1000)).substring(28);
		}
		// cryptkey is 64 characters: key_a (32) plus MD5(key_a + keyb) (32). This makes the
		// keystream depend on both the key and the salt.
		cryptkey = key_a + MD5.getMD5(key_a + keyb);
		
		int key_length_akey = cryptkey.length();
		String stringNew;
	
		if(OPERATION_DECODE_NAME.equals(operation)){
			stringNew = string.substring(4);
			stringNew = new String(Base64.decode(stringNew));
		}else{
			// Layout: chars 0-9 hold the expiry (for example 315360000 + now, zero-padded), chars
			// 10-25 hold the first 16 hex digits of MD5(text + key_c), and the plain text starts
			// at char 26.
			stringNew = new Formatter().format("%010d", expiry > 0 ? (expiry + (int) (System.currentTimeMillis() / 1000))
					: 0)
					+ ""
					+ (MD5.getMD5(string + key_c).substring(0, 16)) + string;
		}
		int string_length = stringNew.length();
		int[] rndkey  = new int[key_length];
		int[] box = new int[key_length];
		byte[] akey = cryptkey.getBytes();
		byte[] bstringNew = stringNew.getBytes();
		int i,j,a,t,qx;
		// RC4-style key schedule over a 128-entry box
		for (int it = 0; it< key_length; it++){
	    	box[it] = it;
	    	rndkey[it] = akey[it%key_length_akey] & 0xff;
		}
		
		for(i = j = 0; i < key_length; i++){
			j = (j + box[i] + rndkey[i]) % key_length;
			t = box[i];
			box[i] = box[j];
			box[j] = t;
		}
		
		j = i = 0;
		byte[] result = new byte[string_length];
		for(;i< string_length; i++){
			a = i + 1;
			a %= key_length;
			j = (j + box[a]) % key_length;
			t = box[a];
			box[a] = box[j];
			box[j] = t;
			// Box values lie in 0..127, so the XOR only ever changes the low 7 bits of each byte.
			qx = (bstringNew[i]& 0xff) ^ box[(box[a] + box[j]) % key_length];
			result[i] = (byte) qx;
		}
		String resultStr;
		if(OPERATION_DECODE_NAME.equals(operation)){
			resultStr = new String(result);
			// The checksum is tested first: with a wrong key the expiry digits are not digits.
			if( resultStr.substring(10, 26).equals(MD5.getMD5(resultStr.substring(26) + key_c).substring(0, 16)) && (Long.parseLong(resultStr.substring(0, 10)) == 0 || Long.parseLong(resultStr.substring(0, 10)) - (int)(System.currentTimeMillis()/1000) > 0)){
				return resultStr.substring(26);
			}else{
				return "";
			}    

		}else{
			resultStr = Base64.encode(result);
			resultStr = removeLineBreaks(resultStr);
			// The salt stays unencrypted in front, because decoding needs it to rebuild cryptkey.
			return keyb + resultStr;
		}
	}

	
	// Replaces CJK characters by their hex code
	private static String escapeNonLatin(String str){
		String result = "";
		char tmp;
		for(int i = 0;i< str.length(); i++){
			tmp= str.charAt(i);
			// Every char from 19968 upward is replaced by its lowercase hex digits; for example
			// char 19968 becomes "4e00".
			if(tmp >=19968 && tmp <=171941){
				String encodChar = Integer.toHexString(tmp);
				result+= "" + encodChar;
			}else{
				result+=str.charAt(i);
			}
		}
		return result;
		
	}
}
