/*
 * Turns a Jog into a UTF-8 XML string with one Jog element that holds summary fields followed by
 * JogLogs and BioLogs lists. serialize sets up the writer and the document, and serializeJog
 * writes the elements in a fixed order. logCount and the jog's last-synced indexes decide which
 * log entries go in, so repeated calls can send only the entries newer than the last sync, in
 * batches.
 */
package com.bribero.jogtracker.serialization;

import android.util.Xml;

import com.bribero.core.xml.XmlSerializerUtil;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlSerializer;

public class JogXmlSerializer {

  /**
   * A logCount below zero writes every jog log and bio log. Zero or more writes at most that many
   * entries of each list, taken only from entries past the last synced index. The returned string
   * holds the whole document, so a long jog serialized with logCount -1 is built fully in memory.
   */
  public static String serialize(Jog jog, int logCount) throws IOException {
    XmlSerializer serializer = Xml.newSerializer();

    StringWriter writer = new StringWriter();
    serializer.setOutput(writer);
    serializer.startDocument("UTF-8", null);
    serializeJog(jog, logCount, serializer);
    serializer.endDocument();
    return writer.toString();
  }

  private static void serializeJog(Jog jog, int logCount, XmlSerializer serializer) throws IOException {
    serializer.startTag(null, "Jog");

    XmlSerializerUtil.addElement(serializer, "PhoneJogID", jog.getJogId());

    // A missing user name is written as an empty value rather than passed on as null.
    String userName = jog.getUserName();
    if (userName == null) {
      userName = "";
    }
    XmlSerializerUtil.addElement(serializer, "UserName", userName);

    if (jog.getSyncID() == null) {
      XmlSerializerUtil.addElement(serializer, "SyncID", null);
    }
    else {
      XmlSerializerUtil.addElement(serializer, "SyncID", jog.getSyncID());
    }
    
    XmlSerializerUtil.addElement(serializer, "JogDateMillis", jog.getJogDateMillis());
    XmlSerializerUtil.addElement(serializer, "JogDate", jog.getJogDate());
    XmlSerializerUtil.addElement(serializer, "BodyWeight", jog.getBodyWeight());
    XmlSerializerUtil.addElement(serializer, "ActivityType", jog.getActivityType());
    // Formats the millisecond timestamp in the default locale and time zone, so the same jog gives
    // different text on devices set to different zones.
    XmlSerializerUtil.addElement(serializer, "JogDateTime", 
        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(jog.getJogDateMillis()));
    
    XmlSerializerUtil.addElement(serializer, "CachedTotalTime", jog.getCachedTotalTime());
    XmlSerializerUtil.addElement(serializer, "CachedTotalDistanceMiles", jog.getCachedTotalDistanceMiles());
    XmlSerializerUtil.addElement(serializer, "CachedTotalDistanceKm", jog.getCachedTotalDistanceKm());
    XmlSerializerUtil.addElement(serializer, "CachedMaxSpeedKmPerHour", jog.getCachedMaxSpeedKmPerHour());
    XmlSerializerUtil.addElement(serializer, "CachedAverageHeartRate", jog.getCachedAverageHeartRate());
    XmlSerializerUtil.addElement(serializer, "CachedCalories", jog.getCachedCalories());

    XmlSerializerUtil.addElement(serializer, "TargetHeartRateLow", jog.getTargetHeartRateLow());
    XmlSerializerUtil.addElement(serializer, "TargetHeartRateHigh", jog.getTargetHeartRateHigh());
    XmlSerializerUtil.addElement(serializer, "TargetHeartRateMax", jog.getTargetHeartRateMax());
    
    XmlSerializerUtil.addElement(serializer, "SourceVersionCode", jog.getSourceVersionCode());
    
    // Written as the constant "true" whatever logCount is.
    XmlSerializerUtil.addElement(serializer, "IsJogLogsTrimmed", Boolean.TRUE.toString());

    int entryCount = 0;
    int serializedCount = 0;

    serializer.startTag(null, "JogLogs");
    entryCount = -1;
    serializedCount = 0;
    // entryCount starts at -1 so that the first increment gives index 0. Example: with last synced
    // index 4, logCount 3 and ten logs, indexes 5, 6 and 7 are written and the rest are skipped.
    // With last synced index 9, none are written.
    for (JogLog jl : jog.getJogLogs()) {
      entryCount++;

      if ((logCount < 0) || (entryCount > jog.getLastSyncedJogLogIndex() && serializedCount < logCount)) {
        serializedCount++;
        
        serializer.startTag(null, "jl");
        XmlSerializerUtil.addElement(serializer, "la", jl.getLatitude());
        XmlSerializerUtil.addElement(serializer, "lo", jl.getLongitude());
        XmlSerializerUtil.addElement(serializer, "sk", jl.getSpeedKmPerHour());
        XmlSerializerUtil.addElement(serializer, "al", jl.getAltitude());
        XmlSerializerUtil.addElement(serializer, "et", jl.getElapsedTime());
        XmlSerializerUtil.addElement(serializer, "pt", JogLog.pointTypeToString(jl.getPointType()));
        serializer.endTag(null, "jl");
      }
    }
    serializer.endTag(null, "JogLogs");

    serializer.startTag(null, "BioLogs");
    entryCount = -1;
    serializedCount = 0;
    // Uses the same selection as the jog logs, but against the bio log sync index and with its own
    // logCount budget, so up to logCount entries of each kind appear.
    for (BioLog bl : jog.getBioLogs()) {
      entryCount++;

      if ((logCount < 0) || (entryCount > jog.getLastSyncedBioLogIndex() && serializedCount < logCount)) {
        serializedCount++;
        
        serializer.startTag(null, "bl");
        XmlSerializerUtil.addElement(serializer, "hr", bl.getHeartRate());
        XmlSerializerUtil.addElement(serializer, "et", bl.getElapsedTime());
        serializer.endTag(null, "bl");
      }
    }
    serializer.endTag(null, "BioLogs");

    serializer.endTag(null, "Jog");
  }
}
