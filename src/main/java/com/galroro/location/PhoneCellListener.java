package com.galroro.location;

import android.content.Context;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.firebase.crash.FirebaseCrash;
import com.galroro.manager.CacheManager;
import com.galroro.manager.HttpLoader;
import com.galroro.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the serving cell. On a change it resolves a location when online, or queues the cell id
 * when offline.
 */
public class PhoneCellListener extends PhoneStateListener {
    /**
     * Static, so each new instance replaces the TelephonyManager used by all instances.
     */
    static TelephonyManager tm=null;
	String mcc;
	String mnc;
	List<NeighboringCellInfo> listNCI;
	int myRssi = 31;
	int lastCellId=0;
	private HttpLoader loader;
	private Context context;

	/**
	 * Process-wide list searched linearly by cid and lac. Entries are only ever added.
	 */
	static ArrayList<Tower> cachedTowers = new ArrayList<Tower>();
	static Tower getCachedTower(int cid, int lac)
	{
		for (int i=0;i<cachedTowers.size();i++) {
			Tower t = cachedTowers.get(i);
			if ((t.cid == cid) && (t.lac == lac))
				return t;
		}
		return null;
	}
	static void addCachedTower(Tower t)
	{
		cachedTowers.add(t);
	}
	
	public PhoneCellListener(Context ctx) {
        context = ctx;
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}
	/**
	 * The operator string splits into a 3-character MCC and the rest as MNC, so "310260" gives
	 * "310" and "260". With 3 or fewer characters nothing is set and false is returned.
	 */
	public boolean init()
	{
		String operator = tm.getNetworkOperator();
		if (operator.length() > 3)
		{
			mcc = operator.substring(0, 3);
			mnc = operator.substring(3);
			listNCI = tm.getNeighboringCellInfo();			
			//init JSON
		    jsonRoot = new JSONObject();
		    towersList = new JSONArray();
		    loader = new HttpLoader();
		    lastCellId=0;
		    return true;
		} else
		  return false;
	}
	public void startListen()
	{
		tm.listen(this, LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTHS);	
	}
    JSONObject jsonRoot;
    JSONArray towersList;
    
    private void addPendingCellId(Context context) {
        String myId = HttpLoader.getMyId(context);
        if (myId != null) {
            GsmCellLocation cellLocation = (GsmCellLocation)tm.getCellLocation();
            if (cellLocation != null) {
                int cid = cellLocation.getCid();
                int lac = cellLocation.getLac();
                // Only a new cid is recorded, so a lac change with the same cid is skipped.
                // lastCellId is shared with getCurrentCellLocation.
                if (cid != lastCellId) {
                    lastCellId = cid;
                    String now = LocationTracker.getNowString();
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("date", now);
                        jo.put("cid", cid);
                        jo.put("lac", lac);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // lastCellId is already updated, so this cell is not queued again.
                        return;
                    }
                    Log.i("LOCAT", "Added pending location:lac=%d cid=%d", lac, cid);
                    CacheManager cache = CacheManager.getInstance();
                    String cached = cache.getCachedData(context, "pendingCellIds", myId);
                    // Entries are stored per user id as comma-joined JSON objects, not a JSON
                    // array, such as {"cid":1,...},{"cid":2,...}.
                    if (cached.length() > 0) {
                        cached += "," + jo.toString();
                    } else {
                        cached = jo.toString();
                    }
                    cache.setCachedData(context, "pendingCellIds", cached, myId);
                }
            }
        }
    }

    /**
     * Returns null when there is no cell location, which is reported to the server, or when the
     * cid is unchanged since the last call.
     */
    public Location getCurrentCellLocation(HttpLoader loader, int nLocationAttempts) {
        GsmCellLocation cellLocation = (GsmCellLocation)tm.getCellLocation();
        if (cellLocation == null) {
            try {
                loader.requestDefaultSslGet("/updateLatLon.php?error=get_cell_id_failed_no_gsm_location" );
            } catch (IOException e) {
                FirebaseCrash.report(e);
                com.galroro.util.Log.e("PhoneCellListener", "Error on error reporting about gsm location: %s", e);
            }
        } else {
            int cid = cellLocation.getCid();
            int lac = cellLocation.getLac();
            Location result = null;
            if (cid != lastCellId) {
                lastCellId = cid;
                // Forces a fresh neighbour list for the retry loop.
                listNCI = null;
                result = getLocationByLacCid(loader, lac, cid, nLocationAttempts);
            }
            return result;
        }
        return null;
    }

    /**
     * Checks the cache first. The cell-id service is queried once, and the second lookup up to
     * nLocationAttempts times: attempt 0 uses the serving cell and attempt k uses neighbour k-1.
     * The second lookup wins, with accuracy forced to 1000 m. The new Tower is keyed by the last
     * attempted cid and lac.
     */
    private Location getLocationByLacCid(HttpLoader loader, int lac, int cid, int nLocationAttempts) {
        Tower t = getCachedTower(cid, lac);			
        if (t == null)
        { //посылаем данные в opencellid.org
            HttpLoader ocLoader = new HttpLoader();
            Location locResp = ocLoader.OpenCellIdLocation(cid, lac, mcc, mnc);
            if (locResp == null)
                Log.i("LOCAT", "Error in opencellid.org response");
            else
                Log.i("LOCAT", String.format(Locale.US, "Opencell location http://maps.google.com/maps?ll=%f,%f", locResp.getLatitude(), locResp.getLongitude(), locResp.getAccuracy()));

            Location locGoogle = null;
            for (int nAttempt = 0; nAttempt < nLocationAttempts; nAttempt++) {
                if (nAttempt > 0) {
                    if (listNCI == null)
                        listNCI = tm.getNeighboringCellInfo();
                    // With fewer neighbours than attempts, the previous cid and lac are tried
                    // again.
                    if (listNCI.size() >= nAttempt) {
                        NeighboringCellInfo neighbour = listNCI.get(nAttempt - 1);
                        cid = neighbour.getCid();
                        lac = neighbour.getLac();

                    }

                }
                locGoogle = HttpLoader.RqsLocation(cid, lac);				//посылаем данные в google
                if (locGoogle != null) {
                    locGoogle.setAccuracy(1000);
                    Log.i("LOCAT", String.format(Locale.US, "Google location  http://maps.google.com/maps?ll=%f,%f", locGoogle.getLatitude(), locGoogle.getLongitude(), locGoogle.getAccuracy()));
                    break;
                }
            }
            Location selLoc;
            if (locGoogle != null) {
                selLoc = locGoogle;
            } else if (locResp != null) {
                selLoc = locResp;
            } else {
                // Failures are not cached, so the next call queries again.
                return null; //fail
            }

            t = new Tower(cid, lac, selLoc);
            addCachedTower(t);
        }
        return t.loc;
    }

    @Override
	public void onSignalStrengthChanged(int asu) {
        myRssi = asu;
        Log.i("LOCAT", String.format(Locale.US, "Signal Strength: %d", asu));
	}
	@Override
	public void onCellLocationChanged(CellLocation location) {
		Log.i("LOCAT", "Cell location:"+location.toString());
        // The lookup does network I/O, so it runs on its own thread rather than in the callback.
        if (!HttpLoader.HasInternetConnection(context)) {
            addPendingCellId(context);
        } else {
            Runnable updateCellLocation = new Runnable() {
                @Override
                public void run() {
                    Location loc = getCurrentCellLocation(loader, 3);
                    if (loc != null) {
                        loc.setProvider("cell id onCellLocationChanged");
                        LocationTracker.sendLocationToService(context, loc, false);
                    }
                }
            };
            Thread thread = new Thread(null, updateCellLocation, "update cell location on cell changed");
            thread.start();
        }

	}

	/**
	 * Ordered by rssi descending.
	 */
	class Tower implements Comparable<Object>
	{
		int cid;
		int lac;
		public double rssi;
		Location loc;
		public Tower(int _id, int _lac, Location _loc)
		{
			cid=_id;
			lac=_lac;
			loc=_loc;
		}
	    @Override
	    public int compareTo(Object o)
	    {
	    	Tower t=(Tower) o;
	        // Take the strongest signal first
	    	if ( rssi == t.rssi)
	            return 0;
	        // For example, rssi 20 against 10 returns -1, so 20 sorts first.
	        return rssi > t.rssi ? -1 : 1;
	    }
	}
	
}
