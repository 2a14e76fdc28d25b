/*
 * Creates a user account on the JogTracker server from a background thread and reports the outcome
 * to a Handler. run URL-encodes the user name, password and email into a form body, posts it and
 * parses the XML reply. It then sends MESSAGE_SUCCESS, MESSAGE_CANCELLED or MESSAGE_ERROR, with
 * the error text in the "ErrorMessage" bundle entry. Cancellation is only a flag checked after a
 * successful reply; it does not stop the request.
 */
package com.bribero.jogtracker.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bribero.core.http.HttpUtil;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateAccountThread extends Thread {
  public static final int MESSAGE_SUCCESS = 0;
  public static final int MESSAGE_ERROR = 1;
  public static final int MESSAGE_CANCELLED = 2;
  
  private Handler mHandler;
  
  private String mUserName;
  private String mPassword;
  private String mEmail;
  /**
   * Volatile so that a setCancelled call from another thread is seen by run.
   */
  private volatile boolean cancelled;
  
  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public CreateAccountThread(Handler handler, String userName, String password, String email) {
    mHandler = handler;
    mUserName = userName;
    mPassword = password;
    mEmail = email;
    
    cancelled = false;
  }
  
  public void run() {
    try {
      String postData = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(mUserName, "UTF-8");
      postData += "&" + URLEncoder.encode("Password", "UTF-8") + "=" +  URLEncoder.encode(mPassword, "UTF-8"); 
      postData += "&" + URLEncoder.encode("EmailAddress", "UTF-8") + "=" +  URLEncoder.encode(mEmail, "UTF-8"); 
      // stayLoggedIn is always sent as true.
      postData += "&" + "stayLoggedIn=true";
      // URL-encoded output is plain ASCII, so this byte conversion changes no characters.
      byte[] data = postData.getBytes("UTF8");

      HttpURLConnection uc = HttpUtil.postForm(new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcCreateAccount.aspx"), data);

      Document dom = null;
      try {
        BufferedInputStream responseStream = new BufferedInputStream(uc.getInputStream());
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
        try {
          dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
          // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        dom = db.parse(responseStream);
      }
      finally {
        // The connection is closed once the reply is parsed or parsing fails; after that, dom is
        // read only from memory.
        uc.disconnect();
      }
      
      // Any success element counts as success, whatever else the reply holds.
      NodeList nl = dom.getElementsByTagName("success");
      if ((nl != null) && (nl.getLength() != 0)) {
        // A cancel that arrives after the server accepted the account still reports
        // MESSAGE_CANCELLED, even though the account exists on the server.
        if (isCancelled()) {
          Message m = new Message();
          m.what = MESSAGE_CANCELLED;
          mHandler.sendMessage(m);
          return;
        }
        else {
          Message m = new Message();
          m.what = MESSAGE_SUCCESS;
          mHandler.sendMessage(m);
          return;
        }
      }
      else {
        nl = dom.getElementsByTagName("error");
        if ((nl != null) && (nl.getLength() > 0)) {
          // Only the first error element is used, and its first child's value becomes the message.
          // For example, an error element with the text "Name taken" yields "Server error: Name
          // taken".
          Node n = nl.item(0);
          if (n.getFirstChild() != null) {
            throw new Exception("Server error: " + n.getFirstChild().getNodeValue());
          }
          else {
            throw new Exception("Server error: Unexpected error while creating user account. Please try again.");
          }
        }
        else {
          throw new Exception("Server error: Unexpected error while creating user account. Please try again.");
        }
      }
    }
    catch (Exception e) {
      // Every failure lands here, including network errors, parse errors and null arguments to
      // URLEncoder. The Handler receives MESSAGE_ERROR with e.getMessage(), which may be null.
      Message m = new Message();
      m.what = MESSAGE_ERROR;
      Bundle b = new Bundle();
      b.putString("ErrorMessage", e.getMessage());
      m.setData(b);
      mHandler.sendMessage(m);
    }
  }
}
