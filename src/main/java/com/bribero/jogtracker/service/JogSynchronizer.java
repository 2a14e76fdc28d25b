/*
 * Links jogs and user names to the Sasquatch sync store. Deleting a jog removes its stored file,
 * user names are mapped to and from store names by a fixed prefix, and the last sync date can be
 * reset.
 */
package com.bribero.jogtracker.service;

import android.content.Context;

import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.model.Jog;
import com.bribero.sasquatch.SasquatchFileNotFoundException;
import com.bribero.sasquatch.SasquatchSynchronizer;

public class JogSynchronizer {

  public static void onJogDeleted(Context context, Jog jog) throws SasquatchFileNotFoundException {
    // A null or empty sync id means the jog was never stored, so nothing is deleted.
    if (jog.getSyncID() == null || StringUtil.stringEquals(jog.getSyncID(), "")) {
      // no file is stored yet
    }
    else {
      SasquatchSynchronizer synchronizer = SasquatchSynchronizer.getSynchronizer();
      if (synchronizer.fileExists(context, jog.getSyncID())) {
        synchronizer.deleteFile(context, jog.getSyncID());
      }
    }
  }
  
  public static String getSasquatchUserName(String userName) {
    String name = "MountieChild.BribeRo.JogTracker." + userName;
    return name;
  }

  public static String getUserName(String sasquatchUserName) {
    // Strips the prefix by its length without checking that it is there.
    // getUserName(getSasquatchUserName("runner1")) gives "runner1", and a name shorter than the
    // prefix throws StringIndexOutOfBoundsException.
    String name = sasquatchUserName.substring("MountieChild.BribeRo.JogTracker.".length());
    return name;
  }
  
  public static void resetLastSyncDate(Context context) {
    SasquatchSynchronizer.getSynchronizer().resetLastSyncDate(context);
  }
}
