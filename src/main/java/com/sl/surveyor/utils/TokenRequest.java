/*
 * Requests an access token by form-posting the grant type, client id, secret and scope to a URL,
 * then reads the access_token field from the JSON reply. The constructor does all the network
 * work, building the body and posting it at once, so getAccessToken only parses the stored
 * response and makes no new request.
 */
package com.sl.surveyor.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class TokenRequest {
  private static final Logger logger = Logger.getLogger(TokenRequest.class);
  private String reqParams = "";
  private String reqUrl = "";
  private String response = "";

  public TokenRequest(String strUrl, String grant_type, String client_id, String client_secret, String scope) {
    reqUrl = strUrl;
    try {
      // If encoding throws, for example on a null argument, the error is logged, reqParams stays
      // empty and the post is still sent.
      reqParams = createReqParams(grant_type, client_id, client_secret, scope);
    } catch (Exception e) {
      logger.error("Exception: " + e.getMessage());
    }
    processResponse();
  }

  public String getAccessToken() {
    try {
      return parseAccessToken(response);
    } catch (ParseException e) {
      logger.warn("The OAuth token response was not valid JSON.");
      logger.debug("Unable to parse OAuth token response", e);
      return null;
    }
  }

  /**
   * Returns null for a blank response, for JSON that is not an object, or for an access_token that
   * is missing, not a string or blank; only malformed JSON throws. Example: {"access_token":" "}
   * gives null.
   */
  static String parseAccessToken(String tokenResponse) throws ParseException {
    if (tokenResponse == null || tokenResponse.trim().isEmpty()) {
      return null;
    }
    Object parsed = new JSONParser().parse(tokenResponse);
    if (!(parsed instanceof JSONObject)) {
      return null;
    }
    Object token = ((JSONObject) parsed).get("access_token");
    return token instanceof String && !((String) token).trim().isEmpty() ? (String) token : null;
  }

  private void processResponse() {
    HashMap<String, String> reqProperties = new HashMap<String, String>();
    reqProperties.put("Content-Type", "application/x-www-form-urlencoded");
    response = RequestHandler.doPost(true, reqParams, reqUrl, reqProperties);
  }

  /**
   * Each name and value is UTF-8 form-encoded in a fixed order, so a secret such as "a&b" becomes
   * "a%26b" and cannot split the body.
   */
  private String createReqParams(String grant_type, String client_id, String client_secret, String scope)
      throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    result.append(URLEncoder.encode("grant_type", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(grant_type, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("client_id", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(client_id, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("client_secret", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(client_secret, "UTF-8"));
    result.append("&");
    result.append(URLEncoder.encode("scope", "UTF-8"));
    result.append("=");
    result.append(URLEncoder.encode(scope, "UTF-8"));

    return result.toString();
  }
}
