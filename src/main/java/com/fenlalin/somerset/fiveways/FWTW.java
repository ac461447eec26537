package com.fenlalin.somerset.fiveways;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.phonegap.plugin.localnotification.AlarmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.cordova.DroidGap;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FWTW extends DroidGap
{
	private boolean databaseExisted;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		this.databaseExisted = false;
		try
		{
			// Has the database been created?
			File dbFile = getDatabasePath("fiveways.db");
			// A missing database file marks the first launch. The prebuilt copy from assets
			// becomes the app's database. If the copy throws, the error is only printed and
			// databaseExisted stays false, so firstrun.html loads.
			if (!dbFile.exists())
			{
				// no it hasn't! Copy it from the assets folder.
				copy("fiveways.db", dbFile.getAbsolutePath());
			}
			else
			{
				//flag that this is not the first load of the application!
				this.databaseExisted = true;
			}
		}
		catch (Exception e)
		{
			// Log it!
			e.printStackTrace();
		}

		// Check if ID of activity to load on startup (coming from scheduled
		// activity notification)
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (intent.hasExtra("actID"))
		{
			intent.removeExtra("actID");
			// The bundle was fetched before the extra was removed, and the id is read from it.
			String id = bundle.getString("actID");
			super.onCreate(savedInstanceState);
			super.loadUrl("file:///android_asset/www/randomact.html?id=" + id);
		}
		else if (intent.hasExtra("notID"))
		{
			int notID = bundle.getInt("notID");

			// Ids 0 to 3 open fixed screens. Any other id goes to notificationCallback.html with
			// the id in the query, so 7 gives "?id=7".
			if (notID != 0 && notID != 1 && notID != 2 && notID != 3)
			{
				super.onCreate(savedInstanceState);
				super.loadUrl("file:///android_asset/www/notificationCallback.html?id=" + Integer.toString(notID));
			}
			else
			{
				if (notID == 0)
				{
					super.onCreate(savedInstanceState);
					// go to reflection list screen.
					super.loadUrl("file:///android_asset/www/reflectentry.html");
				}
				else if (notID == 1)
				{
					super.onCreate(savedInstanceState);
					// go to quotes screen.
					super.loadUrl("file:///android_asset/www/randomquote.html");
				}
				else if (notID == 2)
				{
					super.onCreate(savedInstanceState);
					// go to activities screen.
					super.loadUrl("file:///android_asset/www/randomact.html");
				}
				else if (notID == 3)
				{
					super.onCreate(savedInstanceState);
					// go to survey screen.
					super.loadUrl("file:///android_asset/www/survey.html");
				}
				else
				{
					super.onCreate(savedInstanceState);
					// go to quotes screen.
					super.loadUrl("file:///android_asset/www/randomquote.html");
				}
			}

		}
		else
		{

			if (this.databaseExisted)
			{
				super.onCreate(savedInstanceState);
				// The 2000 ms delay keeps the splash screen up before the start page loads. A
				// database that already existed leads to index.html, otherwise firstrun.html.
				super.loadUrl("file:///android_asset/www/index.html", 2000);
			}
			else
			{
				super.onCreate(savedInstanceState);
				super.loadUrl("file:///android_asset/www/firstrun.html", 2000);
			}
		}
	}
	
	
	// On touch down, nudge the web view's scroll position by one pixel and back before passing the event on
	@Override
	 public boolean onTouchEvent(final MotionEvent event)
	 {
	      // Only touch-down gets the one-pixel nudge. The second scrollTo restores the saved
	      // position, so the net scroll is unchanged. Every event is still passed to appView and
	      // its result returned.
	      if (event.getAction() == MotionEvent.ACTION_DOWN)
	      {
	           final int temp_ScrollY = appView.getScrollY();
	           appView.scrollTo(appView.getScrollX(), appView.getScrollY() + 1);
	           appView.scrollTo(appView.getScrollX(), temp_ScrollY);
	      }
	      return appView.onTouchEvent(event);
	 }

	// These items will be called whenever the application is opened
    @Override
	public void onResume()
	{
	    super.onResume();

	   //Cancel the open notification
	   AlarmHelper noAlarm = new AlarmHelper(this.getActivity());
	   // Alarm "2" is the inactivity reminder set in onPause. Cancelling it on every resume means
	   // it only fires if the app stays closed until its time.
	   noAlarm.cancelAlarm("2");
	   
		ConnectivityManager cm = (ConnectivityManager)this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		// getActiveNetworkInfo returns null with no active network, and that counts as offline. A
		// network that is still connecting counts as connected.
		if (networkInfo != null)
			isConnected = networkInfo.isConnectedOrConnecting();
		
		//Do we have internet connection?
		if (isConnected)
		{
			//upload stats from previous days.
			DatabaseHandler db = new DatabaseHandler(this);
			//add the time we opened the app.
			db.addAppOpened();
			Setting checkUploadAllowed = db.getuploadAllowed();

			// The upload starts only when the stored value is exactly "true". getDay is passed
			// along, but uploadStats does not read it.
			if (checkUploadAllowed.getValue().equals("true"))
			{
				//do some uploadin!
				new UploadJSON(checkUploadAllowed.getDay()).execute();
			}

		    // Closing here does not affect the task, which opens its own handler inside
		    // uploadStats.
		    db.close();
		}
	}
	
	//These items will be called whenever the application was closed
	@Override
	public void onPause()
	{
		super.onPause();
		DatabaseHandler db = new DatabaseHandler(this);
		//add the time we paused the app (probably closed it!)
		db.addAppClosed();
		//Set the date
		Calendar cal = Calendar.getInstance();
		// The reminder is set for 10:00 five days from the pause. A pause at 15:30 on day 0 gives
		// 10:00 on day 5. Seconds and milliseconds keep their current values.
		cal.add(Calendar.DATE, 5);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		
		//Get a random activity ID to pass to the notification.
		Activity act = db.getRandomActivity();
		
	    //Set alarm which fires if app hasn't been opened in x many days
		AlarmHelper noAlarm = new AlarmHelper(this.getActivity());
		//Cancel the open notification
		noAlarm.cancelAlarm("2");
		//Add the new open notification
		String actID = Integer.toString(act.id);
	    // Reusing id "2" after the cancel keeps at most one pending reminder, and every pause
	    // pushes it forward. actID lets the notification open randomact.html for this activity.
	    noAlarm.addRandomAlarm("You haven't used the app for a while", "How about trying this activity or setting another activity to boost your wellbeing: "+act.title, "You haven't used the app for a while. How about trying this activity or setting another activity to boost your wellbeing: "+act.title, "2",actID, cal);
	    db.close();
	}
	
	/**
	 * Updates the upload setting once an upload has finished.
	 */
	public void updateSettings()
	{
		DatabaseHandler db = new DatabaseHandler(this);
		db.updateUploadAllowed();
	    db.close();
	}
	
	/**
	 * Upload the information in the user's database to the Five Ways server.
	 * @param lastUpload last upload value from the settings (not used)
	 */
	public void uploadStats(String lastUpload)
	{
		//first get the current date.
		Calendar today = Calendar.getInstance();
		// This truncates the current time to local midnight. HOUR, HOUR_OF_DAY and AM_PM are all
		// set to zero so no 12-hour field leaves an afternoon hour.
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.HOUR, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.AM_PM, Calendar.AM);
		
		Calendar cutOffDate = Calendar.getInstance();
		// The quoted '+0000' is matched as literal text, so parsing uses the device's default time
		// zone. Stored dates must carry this exact suffix to parse.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0000'");
		try
		{
			//set the cut-off date to 01 Jan 1970, ready to retrieve all the data.
			cutOffDate.setTime(format.parse("1970-01-01 00:00:00 +0000"));
			cutOffDate.set(Calendar.MINUTE, 0);
			cutOffDate.set(Calendar.SECOND, 0);
			cutOffDate.set(Calendar.MILLISECOND, 0);
			cutOffDate.set(Calendar.HOUR, 0);
			cutOffDate.set(Calendar.HOUR_OF_DAY, 0);
			cutOffDate.set(Calendar.AM_PM, Calendar.AM);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		//we have a date... not today? Let's upload something!
		if (!cutOffDate.equals(today))
		{
			
			//Create the database handler object
			DatabaseHandler db = new DatabaseHandler(this);
			//get all the stats.
			List<Stat> stats = db.getAllStats();
			//where we'll store time spent in app
			Hashtable timeSpent = new Hashtable();
			//where we'll store the values to upload (reflect values, user activities, etc.).
			Hashtable valuesToUpload = new Hashtable();
			//The formatter which will create the key for each day.
			SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat hourFormatter = new SimpleDateFormat("HHmmss");
			
			//go through the stats
			for (Stat stat : stats)
			{
				//get the date from the stat we're currently pulling data from
				Calendar statDate = Calendar.getInstance();
				try
				{
					// If parsing fails, statDate keeps the current time. That stat is then
					// filed under today's key.
					statDate.setTime(format.parse(stat.getDate()));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				//is the cut-off date before the stat date? If so, it's good to process!
				if (cutOffDate.before(statDate))
				{
					String keyToUse = keyFormatter.format(statDate.getTime());
					// HHmmss groups reflections by the exact second, not by the hour. A reflection
					// saved at 14:07:09 gets the key "140709", and its day key is the eight-digit
					// yyyyMMdd form.
					String hourKey = hourFormatter.format(statDate.getTime());
					
					if (stat.getTitle().equals("appOpened"))
					{
						//is there an opened already registered for this date?
						if (timeSpent.containsKey(keyToUse))
						{
							//yes! Add a new use to the list
							List<Hashtable> times = (List) timeSpent.get(keyToUse);
							Hashtable time = new Hashtable();
							time.put("opened", statDate);
							times.add(time);
							
							//put it all in the list!
							timeSpent.put(keyToUse, times);
						}
						else
						{
							//add a value for this day of the given format
							Hashtable time = new Hashtable();
							time.put("opened", statDate);
							List<Hashtable> times = new ArrayList();
							times.add(time);

							//store the list of uses for this day.
							timeSpent.put(keyToUse, times);
						}
					}

					if (stat.getTitle().equals("appClosed"))
					{
						//is there an opened already registered for this date?
						if (timeSpent.containsKey(keyToUse))
						{
							//yes! Add the close time to the last use
							List times = (List) timeSpent.get(keyToUse);
							// This relies on getAllStats returning stats in time order. A close is
							// attached to the most recent open of the same day, and a second close
							// overwrites the first. A close that falls after midnight lands on the
							// next day's key, not on the open's day.
							Hashtable time = (Hashtable) times.get(times.size() - 1);
							time.put("closed", statDate);
							
							//put it all in the list!
							timeSpent.put(keyToUse, times);
						}
						else
						{
							//add a value for this day of the given format
							Hashtable time = new Hashtable();
							// A close with no open on its day becomes a use holding only "closed".
							// The usage pass still counts it, with zero seconds.
							time.put("closed", statDate);
							List times = new ArrayList();
							times.add(time);

							//store the list of uses for this day.
							timeSpent.put(keyToUse, times);
						}
					}

					if (stat.getTitle().equals("reflection_connect"))
					{
						//first check to see if values has been created.
						if (valuesToUpload.containsKey(keyToUse))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(keyToUse);
							// Only connect reflections count towards timesReflected. A new day
							// starts at 1 in the else branch below, as does a day that another
							// reflection kind started; the other kinds never change this count.
							if (dayHash.containsKey("timesReflected"))
							{
								dayHash.put("timesReflected", ((Integer) dayHash.get("timesReflected")).intValue() + 1);
							}
							else
							{
								dayHash.put("timesReflected", 1);
							}
							//are there any reflectValues for this hash?
							if (dayHash.containsKey("reflectValues"))
							{
								//yes? Is this the first reflect value submitted this hour?
								Hashtable valsHash = (Hashtable) dayHash.get("reflectValues");
								if (valsHash.containsKey(hourKey))
								{
									//no! We'll need to add to this hour of reflections. Has a connect value already been set for this?
									Hashtable vals = (Hashtable) valsHash.get(hourKey);
									// Only the first value of each reflection kind within one
									// second is kept. Later duplicates with the same hourKey are
									// dropped.
									if (!vals.containsKey("connect"))
									{
										//no! Add it to the array.
										vals.put("connect", stat.getValue());
									}
									valsHash.put(hourKey, vals);
								}
								else
								{
									//add a value for this hour of the given format
									Hashtable time = new Hashtable();
									time.put("connect", stat.getValue());
									valsHash.put(hourKey, time);
								}
								dayHash.put("reflectValues", valsHash);
							}
							else
							{
								//add a value for this hour of the given format
								Hashtable time = new Hashtable();
								time.put("connect", stat.getValue());
								Hashtable vals = new Hashtable();
								vals.put(hourKey, time);

								dayHash.put("reflectValues", vals);
							}
							valuesToUpload.put(keyToUse, dayHash);
						}
						else
						{
							//add a value for this day of the given format, with a reflectValue.
							Hashtable vals = new Hashtable();
							vals.put("timesReflected", 1);
							Hashtable time = new Hashtable();
							time.put("connect", stat.getValue());
							Hashtable reflectVals = new Hashtable();
							reflectVals.put(hourKey, time);
							vals.put("reflectValues", reflectVals);
							valuesToUpload.put(keyToUse, vals);
						}
					}

					if (stat.getTitle().equals("reflection_active"))
					{
						//first check to see if values has been created.
						if (valuesToUpload.containsKey(keyToUse))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(keyToUse);
							//are there any reflectValues for this hash?
							if (dayHash.containsKey("reflectValues"))
							{
								//yes? Is this the first reflect value submitted this hour?
								Hashtable valsHash = (Hashtable) dayHash.get("reflectValues");
								if (valsHash.containsKey(hourKey))
								{
									//no! We'll need to add to this hour of reflections. Has an active value already been set for this?
									Hashtable vals = (Hashtable) valsHash.get(hourKey);
									if (!vals.containsKey("active"))
									{
										//no! Add it to the array.
										vals.put("active", stat.getValue());
									}
									valsHash.put(hourKey, vals);
								}
								else
								{
									//add a value for this hour of the given format
									Hashtable time = new Hashtable();
									time.put("active", stat.getValue());
									valsHash.put(hourKey, time);
								}
								dayHash.put("reflectValues", valsHash);
							}
							else
							{
								//add a value for this hour of the given format
								Hashtable time = new Hashtable();
								time.put("active", stat.getValue());
								Hashtable vals = new Hashtable();
								vals.put(hourKey, time);

								dayHash.put("reflectValues", vals);
							}
							valuesToUpload.put(keyToUse, dayHash);
						}
						else
						{
							//add a value for the day.
							Hashtable vals = new Hashtable();
							Hashtable time = new Hashtable();
							time.put("active", stat.getValue());
							Hashtable reflectVals = new Hashtable();
							reflectVals.put(hourKey, time);
							vals.put("reflectValues", reflectVals);
							valuesToUpload.put(keyToUse, vals);
						}
					}

					if (stat.getTitle().equals("reflection_notice"))
					{
						//first check to see if values has been created.
						if (valuesToUpload.containsKey(keyToUse))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(keyToUse);
							//are there any reflectValues for this hash?
							if (dayHash.containsKey("reflectValues"))
							{
								//yes? Is this the first reflect value submitted this hour?
								Hashtable valsHash = (Hashtable) dayHash.get("reflectValues");
								if (valsHash.containsKey(hourKey))
								{
									//no! We'll need to add to this hour of reflections. Has a notice value already been set for this?
									Hashtable vals = (Hashtable) valsHash.get(hourKey);
									if (!vals.containsKey("notice"))
									{
										//no! Add it to the array.
										vals.put("notice", stat.getValue());
									}
									valsHash.put(hourKey, vals);
								}
								else
								{
									//add a value for this hour of the given format
									Hashtable time = new Hashtable();
									time.put("notice", stat.getValue());
									valsHash.put(hourKey, time);
								}
								dayHash.put("reflectValues", valsHash);
							}
							else
							{
								//add a value for this hour of the given format
								Hashtable time = new Hashtable();
								time.put("notice", stat.getValue());
								Hashtable vals = new Hashtable();
								vals.put(hourKey, time);

								dayHash.put("reflectValues", vals);
							}
							valuesToUpload.put(keyToUse, dayHash);
						}
						else
						{
							//no, so add a value for the day.
							Hashtable vals = new Hashtable();
							Hashtable time = new Hashtable();
							time.put("notice", stat.getValue());
							Hashtable reflectVals = new Hashtable();
							reflectVals.put(hourKey, time);
							vals.put("reflectValues", reflectVals);
							valuesToUpload.put(keyToUse, vals);
						}
					}

					if (stat.getTitle().equals("reflection_learning"))
					{
						//first check to see if values has been created.
						if (valuesToUpload.containsKey(keyToUse))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(keyToUse);
							//are there any reflectValues for this hash?
							if (dayHash.containsKey("reflectValues"))
							{
								//yes? Is this the first reflect value submitted this hour?
								Hashtable valsHash = (Hashtable) dayHash.get("reflectValues");
								if (valsHash.containsKey(hourKey))
								{
									//no! We'll need to add to this hour of reflections. Has a learning value already been set for this?
									Hashtable vals = (Hashtable) valsHash.get(hourKey);
									if (!vals.containsKey("learning"))
									{
										//no! Add it to the array.
										vals.put("learning", stat.getValue());
									}
									valsHash.put(hourKey, vals);
								}
								else
								{
									//add a value for this hour of the given format
									Hashtable time = new Hashtable();
									time.put("learning", stat.getValue());
									valsHash.put(hourKey, time);
								}
								dayHash.put("reflectValues", valsHash);
							}
							else
							{
								//add a value for this hour of the given format
								Hashtable time = new Hashtable();
								time.put("learning", stat.getValue());
								Hashtable vals = new Hashtable();
								vals.put(hourKey, time);

								dayHash.put("reflectValues", vals);
							}
							valuesToUpload.put(keyToUse, dayHash);
						}
						else
						{
							//no, so add a value for the day.
							Hashtable vals = new Hashtable();
							Hashtable time = new Hashtable();
							time.put("learning", stat.getValue());
							Hashtable reflectVals = new Hashtable();
							reflectVals.put(hourKey, time);
							vals.put("reflectValues", reflectVals);
							valuesToUpload.put(keyToUse, vals);
						}
					}
					
					if (stat.getTitle().equals("reflection_give"))
					{
						//first check to see if values has been created.
						if (valuesToUpload.containsKey(keyToUse))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(keyToUse);
							//are there any reflectValues for this hash?
							if (dayHash.containsKey("reflectValues"))
							{
								//yes? Is this the first reflect value submitted this hour?
								Hashtable valsHash = (Hashtable) dayHash.get("reflectValues");
								if (valsHash.containsKey(hourKey))
								{
									//no! We'll need to add to this hour of reflections. Has a give value already been set for this?
									Hashtable vals = (Hashtable) valsHash.get(hourKey);
									if (!vals.containsKey("give"))
									{
										//no! Add it to the array.
										vals.put("give", stat.getValue());
									}
									valsHash.put(hourKey, vals);
								}
								else
								{
									//add a value for this hour of the given format
									Hashtable time = new Hashtable();
									time.put("give", stat.getValue());
									valsHash.put(hourKey, time);
								}
								dayHash.put("reflectValues", valsHash);
							}
							else
							{
								//add a value for this hour of the given format
								Hashtable time = new Hashtable();
								time.put("give", stat.getValue());
								Hashtable vals = new Hashtable();
								vals.put(hourKey, time);

								dayHash.put("reflectValues", vals);
							}
							valuesToUpload.put(keyToUse, dayHash);
						}
						else
						{
							//no, so add a value for the day.
							Hashtable vals = new Hashtable();
							Hashtable time = new Hashtable();
							time.put("give", stat.getValue());
							Hashtable reflectVals = new Hashtable();
							reflectVals.put(hourKey, time);
							vals.put("reflectValues", reflectVals);
							valuesToUpload.put(keyToUse, vals);
						}
					}
				}
			}

			//get activities as well.
			List<UA> uas = db.getAllUserActivities();
			
			String schedKeyToUse = "";
			String compKeyToUse = "";

			//Go through the list of user activities and add values accordingly.
			for (UA ua : uas)
			{
				//only bother with activities scheduled in the first place.
				if (ua.scheduledDate != null)
				{
					Calendar schedDateFromString = Calendar.getInstance();
					try
					{
						// A parse failure leaves the calendar at the current time, so the before()
						// check below still treats it as after the cut-off.
						schedDateFromString.setTime(format.parse(ua.getScheduledDate()));
						// The day key is taken before the time fields are zeroed. Both values fall
						// on the same calendar day, so the key is unaffected.
						schedKeyToUse = keyFormatter.format(schedDateFromString.getTime());
						schedDateFromString.set(Calendar.MINUTE, 0);
						schedDateFromString.set(Calendar.SECOND, 0);
						schedDateFromString.set(Calendar.MILLISECOND, 0);
						schedDateFromString.set(Calendar.HOUR, 0);
						schedDateFromString.set(Calendar.HOUR_OF_DAY, 0);
						schedDateFromString.set(Calendar.AM_PM, Calendar.AM);
					} catch (ParseException e)
					{
						e.printStackTrace();
					}

					Calendar compDateFromString = Calendar.getInstance();
					// Only a completed activity has a completed date to parse.
					if (ua.getCompletedDate() != null)
					{
						try
						{
							compDateFromString.setTime(format.parse(ua.getCompletedDate()));
							compKeyToUse = keyFormatter.format(compDateFromString.getTime());
							compDateFromString.set(Calendar.MINUTE, 0);
							compDateFromString.set(Calendar.SECOND, 0);
							compDateFromString.set(Calendar.MILLISECOND, 0);
							compDateFromString.set(Calendar.HOUR, 0);
							compDateFromString.set(Calendar.HOUR_OF_DAY, 0);
							compDateFromString.set(Calendar.AM_PM, Calendar.AM);
						} catch (ParseException e)
						{
							e.printStackTrace();
						}
					}

					//add the number of activities set on this date, if it's after the cut-off date.
					if (cutOffDate.before(schedDateFromString))
					{
						//is there a schedule date already for this key?
						if (valuesToUpload.containsKey(schedKeyToUse))
						{
							//yes there is! Add to the array.
							Hashtable schedHash = (Hashtable) valuesToUpload.get(schedKeyToUse);
							//is there already a count of activities set for that day?
							if (schedHash.containsKey("activitiesSet"))
							{
								//yes! Add to that.
								schedHash.put("activitiesSet", ((Integer) schedHash.get("activitiesSet")).intValue() + 1);
							}
							else
							{
								//no! Set it to 1.
								schedHash.put("activitiesSet", 1);
							}
							valuesToUpload.put(schedKeyToUse, schedHash);

						}
						else
						{
							//no there isn't! Add a new one!
							Hashtable schedHash = new Hashtable();
							schedHash.put("activitiesSet", 1);
							valuesToUpload.put(schedKeyToUse, schedHash);
						}
					}

					//Check completed status to check which stats need updating.
					if (ua.completedDate != null && ua.getCompleted() == 1)
					{
						if (cutOffDate.before(compDateFromString))
						{
							//is there a comp date already for this key?
							if (valuesToUpload.containsKey(compKeyToUse))
							{
								//yes there is! Add to the array.
								Hashtable compHash = (Hashtable) valuesToUpload.get(compKeyToUse);

								//is there already a count of activities completed for that day?
								if (compHash.containsKey("activitiesCompleted"))
								{
									//yes! Add to that.
									compHash.put("activitiesCompleted", ((Integer) compHash.get("activitiesCompleted")).intValue() + 1);
								}
								else
								{
									//no! Set it to 1.
									compHash.put("activitiesCompleted", 1);
								}
								valuesToUpload.put(compKeyToUse, compHash);
							}
							else
							{
								//add a new one!
								Hashtable compHash = new Hashtable();
								compHash.put("activitiesCompleted", 1);
								valuesToUpload.put(compKeyToUse, compHash);
							}
						}
					}
				}
			}
			//now process time spent in app.
			for (Enumeration<String> e = timeSpent.keys(); e.hasMoreElements();)
			{
				String dayKey = e.nextElement();
			    List<Hashtable> day = (List) timeSpent.get(dayKey);
			    //for each use of the app that has a close time, add to the usage stats
			    for(Hashtable use : day)
			    {
			    	//we've got an open and close time for the day. Let's log some stats!
			    	if (use.containsKey("closed"))
			    	{
			    		Calendar openTemp = Calendar.getInstance();
			    		Calendar closeTemp = Calendar.getInstance();
			    		Calendar opened = (Calendar) use.get("opened");
						Calendar closed = (Calendar) use.get("closed");
						int secondsBetween = 0;
						if (opened != null && closed != null)
						{
							// The cast applies before the division. A use opened at 10:00:00 and
							// closed at 10:05:30 gives 330 seconds. A use with only a close time
							// has no opened value, so it adds 0 seconds but still counts as one
							// use.
							secondsBetween = (int) (closed.getTimeInMillis() - opened.getTimeInMillis()) / 1000;
						}

						//first check to see if values has been created.
						if (valuesToUpload.containsKey(dayKey))
						{
							//in which case, this is at least the second value for the day.
							Hashtable dayHash = (Hashtable) valuesToUpload.get(dayKey);

							if (dayHash.containsKey("timesUsed"))
							{
								dayHash.put("timesUsed", ((Integer) dayHash.get("timesUsed")).intValue() + 1);
							}
							else
							{
								dayHash.put("timesUsed", 1);
							}

							if (dayHash.containsKey("usage"))
							{
								dayHash.put("usage", ((Integer) dayHash.get("usage")).intValue() + secondsBetween);
							}
							else
							{
								dayHash.put("usage", secondsBetween);
							}
							valuesToUpload.put(dayKey, dayHash);
						}
						else
						{
							//add usage values for this day.
							Hashtable dayHash = new Hashtable();
							dayHash.put("timesUsed", 1);
							dayHash.put("usage", secondsBetween);
							valuesToUpload.put(dayKey, dayHash);
						}
			    	}
			    }
			}
			
			//convert the collected values to JSON.
			Gson gsonToUpload = new Gson();
			// Gson writes the outer Hashtable as one object keyed by yyyyMMdd. Each day holds any
			// of timesUsed, usage, timesReflected, activitiesSet, activitiesCompleted and
			// reflectValues (second key to kind to value).
			String json = gsonToUpload.toJson(valuesToUpload);
			//Do the upload!
			int TIMEOUT_MILLISEC = 10000;  // = 10 seconds

	        HttpParams httpParams = new BasicHttpParams();
	        // Both the connection and the socket wait are capped at 10 seconds, so a stalled
	        // server ends the background task instead of holding it open.
	        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
	        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
	        HttpClient client = new DefaultHttpClient(httpParams);
	          
	        //Url to the server to upload the data 
	        String url = System.getProperty("fiveways.statsUrl", "https://upload.wellbeing.example/stats/");

	        HttpPost request = new HttpPost(url);
	        try {                      
	            request.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));
	            // The response is ignored and failures are only printed. The caller cannot tell a
	            // successful upload from a failed one.
	            client.execute(request);
	        }
	        catch(Exception e) {
	            // Log error here since request failed                    
	            e.printStackTrace();
	        }           
		}
	}
	
    private class UploadJSON extends AsyncTask<Long, Integer, Long> {
    	private String lastUpload;
    	
    	public UploadJSON(String lastUpload)
    	{
    		this.lastUpload = lastUpload;
    	}
    	
	     @Override
	     protected Long doInBackground(Long... params) {
	         // Network access must stay off the main thread, so the whole stats build and POST run
	         // here.
	         uploadStats(lastUpload);
			return null;
	     }

	     @Override
	     protected void onProgressUpdate(Integer... progress) {
	     }

	     @Override
	     protected void onPostExecute(Long result) {
	         // This runs on the UI thread after uploadStats returns, whether or not the POST
	         // succeeded.
	         updateSettings();
	     }

		@Override
		protected void onPreExecute()
		{
		}
	 }
    
    //Copies an asset file to the given path.
    void copy(String file, String path) throws IOException
    {
        // First: make sure the target directory exists:
        File target = new File(path);
        String parentPath = target.getParent();
        File filedir = new File(parentPath);
        // If the parent directory neither exists nor can be made, nothing is copied and no error
        // is raised. The next launch then finds no database and counts as a first run again.
        if(filedir.exists() || filedir.mkdirs()) {
            InputStream in = this.getApplicationContext().getAssets().open(file);
            OutputStream out = new FileOutputStream(target);
     
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. Each pass writes only the len bytes actually read,
            // so the last partial buffer is copied exactly.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

}
