package com.bribero.core.crypt;

import com.bribero.core.text.StringUtil;

public class SimpleCrypt {

	/**
	 * Obfuscate string using shift cipher
	 * 
	 * @param digits	The digits to crypt
	 * @param iterator	The iterator set on encryption and decryption
	 * @return			The obfuscated string
	 */
	public static String crypt(String digits, int iterator) {
		// decrypt reverses this only when it gets the same iterator, since both add the same 17.
		String ret = "";
		iterator += 17;
		for (int i = 0; i < digits.length(); i++)
			ret += StringUtil.incrementChar(digits.charAt(i), iterator);
		return ret;
	}

	public static String decrypt(String digits, int iterator) {
		String ret = "";
		iterator += 17;
		for (int i = 0; i < digits.length(); i++)
			ret += StringUtil.decrementChar(digits.charAt(i), iterator);
		return ret;
	}
}
