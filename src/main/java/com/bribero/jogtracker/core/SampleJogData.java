/*
 * Produces fake tracking data by cycling through a fixed list of latitude/longitude pairs. getNext
 * walks the list and wraps around at the end. generateSampleJogs uses getNext to write complete
 * running jogs, with location and heart-rate logs, through the given JogDbAdapter. The position in
 * the list is kept on the instance, so each later call and each later jog continues along the
 * route where the previous one stopped.
 */
package com.bribero.jogtracker.core;

import com.google.android.gms.maps.model.LatLng;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;

import java.util.ArrayList;

public class SampleJogData {
	
	/**
	 * -1 means getNext has not been called yet, so the first call returns row 0.
	 */
	private int next = -1;
	
	/**
	 * Each row holds latitude, then longitude.
	 */
	private float[][] coords = {
			{42.279854f,-82.990290f},
			{42.279816f,-82.990120f},
			{42.279760f,-82.989845f},
			{42.279667f,-82.989450f},
			{42.279690f,-82.989105f},
			{42.280025f,-82.988930f},
			{42.280468f,-82.988960f},
			{42.280990f,-82.989110f},
			{42.281033f,-82.989426f},
			{42.280907f,-82.990005f},
			{42.280857f,-82.990456f},
			{42.280770f,-82.990906f},
			{42.280724f,-82.991240f},
			{42.280594f,-82.991550f},
			{42.280525f,-82.991910f},
			{42.280460f,-82.992290f},
			{42.280300f,-82.992460f},
			{42.280130f,-82.992355f},
			{42.280006f,-82.992250f},
			{42.279873f,-82.992170f},
			{42.279636f,-82.992010f},
			{42.279343f,-82.991875f},
			{42.279102f,-82.991640f},
			{42.278910f,-82.991330f},
			{42.278633f,-82.991140f},
			{42.278435f,-82.991020f},
			{42.278230f,-82.990890f},
			{42.278015f,-82.990750f},
			{42.277780f,-82.990610f},
{42.277560f,-82.990460f},
{42.277355f,-82.990326f},
{42.277080f,-82.990190f},
{42.276840f,-82.989990f},
{42.276554f,-82.989876f},
{42.276157f,-82.989845f},
{42.275950f,-82.989910f},
{42.275703f,-82.990005f},
{42.275436f,-82.990036f},
{42.275150f,-82.989940f},
{42.274880f,-82.989790f},
{42.274628f,-82.989640f},
{42.274372f,-82.989500f},
{42.274210f,-82.989330f},
{42.273968f,-82.989200f},
{42.273594f,-82.988980f},
{42.273340f,-82.988240f},
{42.273100f,-82.988670f},
{42.272854f,-82.988510f},
{42.272663f,-82.988330f},
{42.272594f,-82.988050f},
{42.272720f,-82.987680f},
{42.272354f,-82.987420f},
{42.272045f,-82.987240f},
{42.271736f,-82.987060f},
{42.271500f,-82.986870f},
{42.271004f,-82.986420f},
{42.270634f,-82.986160f},
{42.270172f,-82.985890f},
{42.269814f,-82.985670f},
{42.269570f,-82.985500f},
{42.269150f,-82.985260f},
{42.268974f,-82.984770f},
{42.269108f,-82.984050f},
{42.269173f,-82.983410f},
{42.269290f,-82.982670f},
{42.269490f,-82.981990f},
{42.269726f,-82.981350f},
{42.269980f,-82.980670f},
{42.270283f,-82.979710f},
{42.270576f,-82.978940f},
{42.270798f,-82.978264f},
{42.270990f,-82.977684f},
{42.271230f,-82.977104f},
{42.271420f,-82.976600f},
{42.271553f,-82.976120f},
{42.271973f,-82.976310f},
{42.272404f,-82.976590f},
{42.272896f,-82.976910f},
{42.273460f,-82.977250f},
{42.274150f,-82.977684f},
{42.274696f,-82.978040f},
{42.275380f,-82.978740f},
{42.276010f,-82.978870f},
{42.276627f,-82.979256f},
{42.277287f,-82.979675f},
{42.277912f,-82.980070f},
{42.278310f,-82.980420f},
{42.278824f,-82.980680f},
{42.279410f,-82.981050f},
{42.280025f,-82.981400f},
{42.280636f,-82.981766f},
{42.281284f,-82.982170f},
{42.281820f,-82.982506f},
{42.282350f,-82.982830f},
{42.282658f,-82.983220f},
{42.282597f,-82.983740f},
{42.282555f,-82.984120f},
{42.282475f,-82.984640f},
{42.282430f,-82.985100f},
{42.282356f,-82.985620f},
{42.282230f,-82.986310f},
{42.282150f,-82.986830f},
{42.282000f,-82.987450f},
{42.281864f,-82.988030f},
{42.281548f,-82.988370f},
{42.281320f,-82.988480f},
{42.281136f,-82.988670f},
{42.281070f,-82.989060f},
{42.280960f,-82.989586f},
{42.280857f,-82.990120f},
{42.280770f,-82.990670f},
{42.280690f,-82.991035f},
{42.280350f,-82.990960f},
{42.280094f,-82.990770f},
{42.279945f,-82.990390f}
	};
	
	/**
	 * After the last row it goes back to row 0, making the route a loop.
	 */
	public LatLng getNext() {
		if (next < 0) {
			next = 0;
		}
		else {
			if (next >= coords.length - 1) {
				next = 0;
			}
			else {
				next += 1;
			}
		}
		return new LatLng(coords[next][0], coords[next][1]);
	}
	
	/**
	 * Each jog gets 602 location points 12 seconds apart: a first point at 0 ms, 600 tracked
	 * points, and a last point at 601 × 12000 = 7,212,000 ms, about two hours, plus 600 heart-rate
	 * entries of 80. A numCount of zero or less writes nothing.
	 */
	public void generateSampleJogs(JogDbAdapter dba, int numCount) {
		for (int i = 0; i < numCount; i++) {
			Jog jog = new Jog();
			jog.setActivityType("Running");
			jog.setBodyWeight(170);
			jog.setJogDateToCurrentDate();
			// Both lists start empty so each log can be appended as it is inserted.
			jog.setJogLogs(new ArrayList<JogLog>());
			jog.setBioLogs(new ArrayList<BioLog>());
			// The jog is inserted first because every log row below needs its id.
			long jogId = dba.insertJog(jog);

			//add the first point
			JogLog jogLog = new JogLog();
			jogLog.setJogId(jogId);
			LatLng latLng = getNext();
			jogLog.setLatitude(latLng.latitude);
			jogLog.setLongitude(latLng.longitude);
			jogLog.setAltitude(100);
			jogLog.setElapsedTime(0l);
			// Point types 0, 4 and 1 mark the first, tracked and last points here, and each
			// tracked point gets a heart-rate entry with the same elapsed time.
			jogLog.setPointType(0);
			jogLog.setSpeedKmPerHour(10);
			dba.insertJogLog(jogLog);
			// Each log is inserted into the database and also added to the jog's own list.
			jog.getJogLogs().add(jogLog);
			
			long elapsedTime = 0l;
			for (int j = 0; j < 600; j++) {
				//tracked point
				JogLog jogLog2 = new JogLog();
				jogLog2.setJogId(jogId);
				latLng = getNext();
				jogLog2.setLatitude(latLng.latitude);
				jogLog2.setLongitude(latLng.longitude);
				jogLog2.setAltitude(100);
				//record a point every 12 seconds - 5 points per minute 
				elapsedTime += 12000;
				jogLog2.setElapsedTime(elapsedTime);
				jogLog2.setPointType(4);
				jogLog2.setSpeedKmPerHour(10);
				dba.insertJogLog(jogLog2);				
				jog.getJogLogs().add(jogLog2);
				
				BioLog bioLog = new BioLog();
				bioLog.setJogId(jogId);
				bioLog.setElapsedTime(elapsedTime);
				bioLog.setHeartRate((short)80);
				dba.insertBioLog(bioLog);
				jog.getBioLogs().add(bioLog);
			}
			
			//add the last point
			JogLog jogLog3 = new JogLog();
			jogLog3.setJogId(jogId);
			latLng = getNext();
			jogLog3.setLatitude(latLng.latitude);
			jogLog3.setLongitude(latLng.longitude);
			jogLog3.setAltitude(100);
			elapsedTime += 12000;
			jogLog3.setElapsedTime(elapsedTime);
			jogLog3.setPointType(1);
			jogLog3.setSpeedKmPerHour(10);
			dba.insertJogLog(jogLog3);
			jog.getJogLogs().add(jogLog3);
			
			// The totals are recalculated only after every log is in the jog's lists, and then
			// updateJog writes the jog again.
			jog.updateTotalTimeDistanceAndSpeed();
			jog.updateTotalBioMetrics();
			dba.updateJog(jog);
		}
	}
}
