/*
 * Sends debit, refund and balance requests for money cards to a remote HTTPS service and turns the
 * replies into tagged text of the form <RESULT>…</RESULT>. Each public operation first calls
 * checkForValidToken, which logs in when no token is held, and then builds a slash-separated
 * request URL from the configured vendor, restaurant id, card number, amount and token. Requests
 * run on a SendHttpsPost thread while the caller polls every 100 ms. The waitingOnResponse and
 * postResponse fields carry the reply between the two threads, so only one request can be in
 * flight at a time.
 */
package DalneNia;

import AccuServerBase.MoneyCardHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class TenbisCardHandler implements ServerObject, MoneyCardHandlerBase {

	ServerCore core = null;

	String hostUrl = "https://www.10bis.co.il/api/reshome/v2/reshomeservice.svc/";
	String userName = "";
	String userPassword = "";
	String resId = "";
	String vendor = "";

	boolean debug = false;
	/**
	 * Set true by the caller before the worker starts and cleared by the worker when it finishes;
	 * postResponse holds the raw reply, or null when the request threw.
	 */
	boolean waitingOnResponse = false;
	String postResponse = "";

	String token = "";
	/**
	 * Milliseconds of the first token check or the last two-hour reset; zero means no check has
	 * happened yet.
	 */
	long tokenTime = 0;
	/**
	 * When true the worker asks SSLContext for the generic "TLS" protocol instead of "TLSv1.2".
	 */
	boolean six = false;

	/**
	 * Always two decimals with no grouping, for example 12.5 becomes "12.50" and -3 becomes
	 * "-3.00".
	 */
	DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");

	/**
	 * Each setting replaces its default only when present and non-empty; Debug and Six become true
	 * only for a case-insensitive "true". The handler registers itself with the core after all
	 * settings are read.
	 */
	public void initialize(ServerCore core, Hashtable parameters) {
		this.core = core;

		String parameter = (String)parameters.get("UserName");
		if (parameter != null && parameter.length() > 0)
			userName = parameter;

		parameter = (String)parameters.get("UserPassword");
		if (parameter != null && parameter.length() > 0)
			userPassword = parameter;

		parameter = (String)parameters.get("ResId");
		if (parameter != null && parameter.length() > 0)
			resId = parameter;
	
		parameter = (String)parameters.get("Vendor");
		if (parameter != null && parameter.length() > 0)
			vendor = parameter;

		parameter = (String)parameters.get("Url");
		if (parameter != null && parameter.length() > 0)
			hostUrl = parameter;

		parameter = (String)parameters.get("Debug");
		if (parameter != null && parameter.length() > 0)
			debug = parameter.equalsIgnoreCase("true");

		parameter = (String) parameters.get("Six");
		if (parameter != null && parameter.length() > 0) 
			six = parameter.equalsIgnoreCase("true");

		core.setTenbisCardHandler(this);
	}

	public void output(String output) {
		core.input(output);
	}

	/**
	 * Returns the sendUrlRequest text, with a balance message added on approval, or the login
	 * error wrapped in RESULT tags if no token could be had.
	 */
	public String processMoneyCard(String cardNumber, double amount, int companyCode) {
		String loginResult = "";
		String result = "";
		// check login token, remove the need to login every time
		loginResult = checkForValidToken();
		if (loginResult.isEmpty()) {
			StringBuilder urlRequest = new StringBuilder(); 
			urlRequest.append(hostUrl);
			urlRequest.append("DebitMoneycard/");
			urlRequest.append(vendor + "/");
			urlRequest.append(resId + "/");
			urlRequest.append(cardNumber + "/");
			urlRequest.append("false/");
			urlRequest.append("none/");
			urlRequest.append("12345/");
			urlRequest.append(decimal.format(amount) + "/");
			urlRequest.append(token + "/");
			urlRequest.append("Auto");
			result = sendUrlRequest(urlRequest.toString(), "POST");
			// sendUrlRequest writes APPROVED only when the reply's Success element is "true", so
			// any other text here means a failure reply that is returned unchanged.
			String approved = Utility.getElement("RESULT", result);
			if (approved.equalsIgnoreCase("APPROVED")) {
				double balance = -1;
				String cardLimit = Utility.getElement("DebitLimitSum", result);
				try {
					balance = Double.valueOf(cardLimit);
				} catch (NumberFormatException ex) {
					// cardLimit is empty or not a valid number
					balance = -1;
				}
				// append the remaining card balance to the result
				if (balance >= 0) {
					// Reports the balance left after this debit, for example a DebitLimitSum of
					// 100 and an amount of 30 gives "70.00". A missing or unparsable limit gives
					// -1, and no message is added.
					balance = balance - amount;
					result += "<MESSAGE>" + core.getLiteral("Money Card Balance") + ": " + decimal.format(balance) + "</MESSAGE>";
				}
			}
		} else {
			result = "<RESULT>" + loginResult + "</RESULT>\n";
		}

		return result;
	}

	/**
	 * Builds the same kind of URL as the debit, without the two fixed flag segments, and returns
	 * the sendUrlRequest text unchanged.
	 */
	public String processMoneyCardVoid(String cardNumber, double amount) {
		String loginResult = "";
		String result = "";
		// check login token, remove the need to login every time
		loginResult = checkForValidToken();
		if (loginResult.isEmpty()) {
			StringBuilder urlRequest = new StringBuilder();
			urlRequest.append(hostUrl);
			urlRequest.append("RefundMoneycard/");
			urlRequest.append(vendor + "/");
			urlRequest.append(resId + "/");
			urlRequest.append(cardNumber + "/");
			urlRequest.append("12345/");
			urlRequest.append(decimal.format(amount) + "/");
			urlRequest.append(token + "/");
			urlRequest.append("Auto");
			result = sendUrlRequest(urlRequest.toString(), "POST");
		} else {
			result = "<RESULT>" + loginResult + "</RESULT>\n";
		}

		return result;
	}

	public String processMoneyCardBalance(String cardNumber) {
		String loginResult = "";
		StringBuilder result = new StringBuilder();
		// check login token, remove the need to login every time
		loginResult = checkForValidToken();
		if (loginResult.isEmpty()) {
			StringBuilder urlRequest = new StringBuilder();
			urlRequest.append(hostUrl);
			// In this URL the card number comes before the restaurant id, the reverse of the debit
			// and refund URLs.
			urlRequest.append("GetMoneycardDebitLimit/");
			urlRequest.append(cardNumber + "/");
			urlRequest.append(resId + "/");
			urlRequest.append(token);
			String requestResult = sendUrlRequest(urlRequest.toString(), "GET");
			String success = Utility.getElement("RESULT", requestResult);
			// if success, parse the limit/balance
			if (success != null && success.equalsIgnoreCase("APPROVED")) {
				result.append("<RESULT>" + success + "</RESULT>\n");
				String cardLimit = Utility.getElement("a:Limit", requestResult);
				if (cardLimit != null && !cardLimit.isEmpty()) {
					double balance = -1;
					try {
						balance = Double.valueOf(cardLimit);
					} catch (NumberFormatException ex) {
						balance = -1;
					}
					// A negative or unparsable limit is reported as a zero balance, not as an
					// error.
					if (balance >= 0)
						result.append("<BALANCE>" + decimal.format(balance) + "</BALANCE>\n");
					else
						result.append("<BALANCE>0.00</BALANCE>\n"); 
				} else {
					result.append("<BALANCE>0.00</BALANCE>\n"); 
				}
			} else {
				// Failure text from sendUrlRequest, such as the expired-token or connect message,
				// passes through as is.
				result.append(requestResult);
			}
		} else {
			result.append("<RESULT>" + loginResult + "</RESULT>\n");
		}

		return result.toString();
	}

	/**
	 * Returns an empty string on success, which callers test with isEmpty. Otherwise it returns an
	 * error text. A reply whose Success is "true" but has no Token keeps the unknown-login-error
	 * literal. This calls the worker directly instead of using sendUrlRequest because that method
	 * keeps only the Data element, and the Token element would be lost.
	 */
	private String loginTenbis() {
		String result = core.getLiteral("UNKNOWN LOGIN ERROR");
		StringBuilder urlRequest = new StringBuilder();
		urlRequest.append(hostUrl);
		urlRequest.append("Login/");
		urlRequest.append(userName + "/");
		urlRequest.append(userPassword + "/");
		urlRequest.append(resId + "/");
		urlRequest.append("12345");
		waitingOnResponse = true;
		SendHttpsPost post = new SendHttpsPost(urlRequest.toString(), "GET");
		post.start();
		// The flag was set before start, so this loop cannot miss the worker's finish. An
		// interrupt is reported and the wait goes on.
		while (waitingOnResponse) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				core.raiseException(ex);
			}
		}
		if (postResponse != null) {
			String success = Utility.getElement("Success", postResponse);
			if (success != null && success.equalsIgnoreCase("true")) {				
				String tokenValue = Utility.getElement("Token", postResponse);
				if (tokenValue != null && !tokenValue.isEmpty()) {
					token = tokenValue;
					result = "";
				}
			} else {
				String errorDesc = Utility.getElement("a:ErrorDesc", postResponse);
				if (errorDesc != null && !errorDesc.isEmpty())
					result = errorDesc;
			}
		} else {
			result = core.getLiteral("Could not connect") + "\n\n" + core.getLiteral("Check connection and try again");
		}
		return result;
	}

	/**
	 * Runs one request and maps the reply to tagged text: APPROVED with the Data element, a
	 * token-expiry message, the reply's ErrorDesc, or a generic error.
	 */
	private String sendUrlRequest(String urlRequest, String getPostRequest) {
		StringBuilder result = new StringBuilder();
		waitingOnResponse = true;
		SendHttpsPost post = new SendHttpsPost(urlRequest, getPostRequest);
		post.start();
		while (waitingOnResponse) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				core.raiseException(ex);
			}
		}
		// A null response is a connection failure: callers get the same connect error as the login gives.
		if (postResponse != null) {
			String success = Utility.getElement("Success", postResponse);
			if (success != null && success.equalsIgnoreCase("true")) {				
				String dataValue = Utility.getElement("Data", postResponse);
				result.append("<RESULT>APPROVED</RESULT>\n");
				result.append("<DATA>" + dataValue + "</DATA>\n");
			} else {
				String errorCode = Utility.getElement("a:ErrorCode", postResponse);
				// Error code 704 is handled as an expired token. Clearing the token makes the next
				// checkForValidToken log in again, while this call still returns the failure.
				if (errorCode != null && errorCode.equalsIgnoreCase("704")) {
					token = "";
					String errorDesc = core.getLiteral("Login token has expired, Please try again.");
					result.append("<RESULT>" + errorDesc + "</RESULT>\n");
				} else {
					String errorDesc = Utility.getElement("a:ErrorDesc", postResponse);
					if (errorDesc != null)
						result.append("<RESULT>" + errorDesc + "</RESULT>\n");
					else
						result.append("<RESULT>" + core.getLiteral("Unknown Error") + "</RESULT>\n");
				}
			}
		} else {
			result.append("<RESULT>" + core.getLiteral("Could not connect") + "\n\n" + core.getLiteral("Check connection and try again") + "</RESULT>\n");
		}
		return result.toString();
	}

	/**
	 * Returns an empty string when a token is already held or a new login succeeds. A token is
	 * dropped once 7,200,000 ms (two hours) have passed since tokenTime, and the clock then
	 * restarts from now.
	 */
	private String checkForValidToken() {
		String loginResult = "";
		if (tokenTime > 0) {
			long twoHours = 1000L*60*60*2; // 2 hours
			long now = System.currentTimeMillis();
			if (now - tokenTime >= twoHours) {
				token = "";
				tokenTime = now;
				if (debug) {
					System.out.println("\nLogin token older than 2 hours, new token requested\n");
				}
			}
		} else {
			tokenTime = System.currentTimeMillis();
		}
		if (token == null || token.isEmpty())
			loginResult = loginTenbis();
		return loginResult;
	}

	// hides the password and login token in debug output
	private String maskSecrets(String text) {
		String masked = text;
		// The empty check matters because String.replace with an empty target would insert "****"
		// between every character.
		if (userPassword != null && !userPassword.isEmpty())
			masked = masked.replace(userPassword, "****");
		if (token != null && !token.isEmpty())
			masked = masked.replace(token, "****");
		return masked;
	}

	public String processMoneyCardVoid(String reference) {
		return "";
	}

	/**
	 * Performs one HTTPS request and leaves its outcome in the outer postResponse and
	 * waitingOnResponse fields. A new instance is created per request.
	 */
	public class SendHttpsPost extends Thread {

		String urlRequest = "";
		String getPostRequest = "";

		public SendHttpsPost(String urlRequest, String getPostRequest) {
			this.urlRequest = urlRequest;
			this.getPostRequest = getPostRequest;
		}

		@Override
		public void run() {
			// Cleared first so that an exception leaves null, which callers report as a connection
			// failure.
			postResponse = null;
			BufferedReader reader = null;
			InputStreamReader isr = null;
			if (debug) {
				String logRequest = maskSecrets(urlRequest);
				System.out.println("urlRequest:\r\n" + logRequest);
				core.debugLog("TENBIS REQUEST:\r\n" + logRequest);
			}

			try {
				SSLContext sc = null;
				if(six) {
					sc = SSLContext.getInstance("TLS");
				}
				else {
					sc = SSLContext.getInstance("TLSv1.2");
				}
				// Null key and trust managers make the context use the platform defaults.
				sc.init(null, null, new java.security.SecureRandom());
				// Replaces the JVM-wide default factory, so every later HttpsURLConnection in the
				// process uses this context.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

				URL theUrl = new URL(urlRequest);
				HttpsURLConnection conn = (HttpsURLConnection)theUrl.openConnection();
				conn.setRequestMethod(getPostRequest);
				conn.setRequestProperty("Accept","application/xml");
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setDoInput(true);
				conn.setUseCaches(false);
				// No body is ever written, since all request data travels in the URL path.
				if (getPostRequest.equalsIgnoreCase("POST")) {
					conn.setDoOutput(true);
					conn.setChunkedStreamingMode(0);
				}

				StringBuilder sb = new StringBuilder();
				int code = conn.getResponseCode();
				if (debug) {
					System.out.println("responseCode=" + code);
					core.debugLog("TENBIS HTTP RESPONSE CODE = " + code + "\r\nRESPONSE DATA:\r\n" + sb.toString());
				}

				if(code == HttpURLConnection.HTTP_OK) {
					isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
					reader = new BufferedReader(isr);
					String line = null;
					while((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					postResponse = sb.toString();
					if (debug) {
						System.out.println("Receive from host:\r\n" + postResponse);
						core.debugLog("TENBIS RESPONSE:\r\n" + postResponse);
					}
				} else {
					// A non-200 status is turned into ErrorCode and ErrorDesc elements, so the
					// callers' usual error parsing reports it, for example a 500 becomes "HTTP
					// Result Code: 500".
					sb.append("<a:ErrorCode>" + code + "</a:ErrorCode>");
					sb.append("<a:ErrorDesc>HTTP Result Code: " + code + "</a:ErrorDesc>");
					postResponse = sb.toString();
				}
			} catch (Exception ex) {
				core.raiseException(ex);
			} finally {			
				try {
					if(isr != null)
						isr.close();
					if(reader != null)
						reader.close();
				} catch (Exception e) { }
			}

			// Placed after the finally block so the waiting caller is released whether the request
			// succeeded, failed with a status, or threw.
			waitingOnResponse = false;
		}
	}
}
