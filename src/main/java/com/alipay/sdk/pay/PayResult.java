package com.alipay.sdk.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the Alipay SDK's answer, of the form resultStatus={9000};memo={...};result={...}. A value
 * runs to the brace that closes it before the next ";key={", so it may hold ';' and '}' itself. A
 * missing key reads as "".
 */
public class PayResult {

	private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher matcher = FIELD.matcher(rawResult);
		while (matcher.find()) {
			if (matcher.group(1).equals("resultStatus")) {
				resultStatus = matcher.group(2);
			} else if (matcher.group(1).equals("result")) {
				result = matcher.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
