/*
 * Runs a background service that ends incoming calls from numbers in a locally stored list and
 * keeps that list filled from a SOAP web service. onCreate reads the endpoint strings and on/off
 * flags, schedules a timer whose task downloads new numbers into the AntiSpam_PhoneNumber table
 * and then reloads the static PhoneNumbers list, and registers a receiver for phone-state
 * broadcasts. When a ringing call's number is in the list, or is hidden while hidden blocking is
 * on, the call is ended by reflection and then removed from the call log. Flags live in shared
 * preferences named AntiSpam; numbers and settings live in the SQLite file AntiSpam.db.
 */
package kz.garmelia.antispam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class AntiSpamService extends Service
{
	/**
	 * Database file used by every query helper below; each helper opens and closes its own handle
	 * per call.
	 */
	private static String DBNAME = "AntiSpam.db"; 
	/**
	 * Static so the receiver and the sync task share one list; GetPhoneNumbers replaces it with a
	 * new list on each reload, and it stays null until the first reload.
	 */
	public static ArrayList<String> PhoneNumbers;
	/**
	 * Overwritten from the reflective getITelephony call on every blocked call.
	 */
	private ITelephony telephonyService;
	/**
	 * These stay null until onCreate reads them from string resources; the sync task joins
	 * namespace, prefix and method name into the SOAP action.
	 */
	public String URL = null;
	public String NAMESPACE = null;
	public String SOAP_ACTION_PREFIX = null;
	String TAG = "AntiSpam_Service";
	private BroadcastReceiver AntiSpamReceiver;
	/**
	 * Both flags mirror the preferences TurnOn and BlockHiddenNumber, default false, and are
	 * refreshed by GetConfig.
	 */
	public static boolean TurnOn;
	public static boolean BlockHiddenNumber;
	private Timer timer;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.d(TAG, "onCreate");
		
		// Read before the timer is scheduled, because its first run starts at once and the sync
		// task uses these values.
		URL = getResources().getString(R.string.WebService_Url);
		NAMESPACE = getResources().getString(R.string.WebService_Namespace);
		SOAP_ACTION_PREFIX = getResources().getString(R.string.WebService_SoapActionPrefix);
		
		GetConfig();
		
		// Sync with server.
		timer = new Timer();
		// The period 2L * 30 * 24 * 60 * 60 * 1000 is 5,184,000,000 ms, about 60 days; the L keeps
		// the product in long arithmetic, since it exceeds int range. Each run creates a fresh
		// task because an AsyncTask can be executed only once.
		timer.schedule(new TimerTask()
		{
			@Override
	  		public void run() 
	  	   	{
				WebService_GetAntiSpam_PhoneNumber GetAntiSpam_PhoneNumber = new WebService_GetAntiSpam_PhoneNumber();
				GetAntiSpam_PhoneNumber.execute();
			}
		}, 0, 2L * 30 * 24 * 60 * 60 * 1000); // delay at start, period.
		
		// Receiver block.
		IntentFilter filter = new IntentFilter();
		// SMS broadcasts reach the receiver too, but onReceive acts only on PHONE_STATE.
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.addAction("android.intent.action.PHONE_STATE");
		AntiSpamReceiver = new BroadcastReceiver() 
		{
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
                {
                	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					// Flags are reread on every phone-state broadcast, so a preference change
					// takes effect on the next call without restarting the service.
					GetConfig();
					if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
					{
						//Трубка снята.
						Log.d(TAG, "Исходящий звонок");
					} 
					else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
					{
						//Трубка не поднята, телефон звонит.
						Log.e(TAG, "Входящий звонок");
						String Number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						// Blocks only when TurnOn is true and either the number is in the list or
						// hidden blocking is on and the number is null or empty; with TurnOn true
						// and BlockHiddenNumber false, a null number is let through.
						if(TurnOn && ((PhoneNumbers != null && PhoneNumbers.contains(Number)) || (BlockHiddenNumber && (Number == null || Number.equals("")))))
						{
							TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
							// The call is ended and the log cleaned on a thread of their own, so the wait below
							// does not freeze the main thread.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									try 
									{
										// Looks up getITelephony on the manager's runtime class
										// and makes it accessible before invoking it; any failure
										// here or in endCall goes to the catch below and skips the
										// log cleanup.
										Class c = Class.forName(telephony.getClass().getName());
										Method m = c.getDeclaredMethod("getITelephony");
										m.setAccessible(true);
										telephonyService = (ITelephony)m.invoke(telephony);
										telephonyService.endCall();
								
										// Delete numbers from log.
										try 
										{
										    // Waits 5000 ms before the call-log deletion; if
										    // interrupted, the trace is printed and the deletion
										    // still runs.
										    Thread.sleep(5000);
										} 
										catch (InterruptedException e) 
										{
										    e.printStackTrace();
										}
										CallLogUtility Utility = new CallLogUtility();
										Utility.DeleteNumFromCallLog(getBaseContext().getContentResolver(), Number);
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
										Log.v(TAG, "onReceive: Ошибка - " + e.getMessage());
									}
								}
							}).start();
						}
					} 
					else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
					{
						//Телефон находится в ждущем режиме. Это событие наступает по окончанию разговора, когда мы уже знаем номер и факт звонка.
						Log.d(TAG, "Другое событие нет звонков");
					}
				}
            }
        };
        registerReceiver(AntiSpamReceiver, filter); // Don't forget to unregister during onDestroy
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");
		// Rereads the flags each time the service is started, as AutoStartReceiver does.
		GetConfig();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Releases the receiver and stops the timer, both created in onCreate.
		unregisterReceiver(AntiSpamReceiver);
		timer.cancel();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.d(TAG, "onBind");
		// Returning null means the service cannot be bound; it runs only as a started service.
		return null;
	}
	
	public void GetPhoneNumbers()
	{
		// The list is replaced before the query, so an empty country UID or a failed query leaves
		// it empty.
		PhoneNumbers = new ArrayList<String>();
		SQLiteDatabase DB;
		DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
		Cursor CursorResult;
		
		String Country_UID = GetSettings("Dict_Country", "UID");
		
		if(!Country_UID.equals(""))
		{
			try
			{
				int Count;
				// Keeps only numbers whose category ID appears as a Name in Settings rows of
				// category Dict_OrganizationCategory whose Value is 'true'.
				CursorResult = DB.rawQuery("SELECT PhoneNumber FROM AntiSpam_PhoneNumber Where Country_UID = ?" + 
						" And OrganizationCategory_ID IN (Select Name From Settings Where Category = 'Dict_OrganizationCategory' And Value = 'true')", new String[] { Country_UID });
				Count = CursorResult.getCount();
				
				if(Count > 0)
				{
					if(CursorResult.moveToFirst())
					{
						do
						{
							String Result = CursorResult.getString(0);
							PhoneNumbers.add(Result);
						}
						while(CursorResult.moveToNext());
					}
				}
				
				CursorResult.close();
				DB.close();
			}
			catch (Exception e)
			{
				Log.v(TAG, "GetPhoneNumbers: Ошибка - " + e.getMessage());
				if(DB.isOpen()) DB.close();
			}
		}
		// Also closes the handle when the country branch was skipped.
		if(DB.isOpen()) DB.close();
	}
	
	public void SetConfig(String Name, boolean Value)
	{
		// commit writes synchronously; GetConfig reads the same preferences file.
		SharedPreferences settings = getSharedPreferences("AntiSpam", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Name, Value);
		editor.commit();
	}
	
	public void GetConfig()
	{
		SharedPreferences settings = getSharedPreferences("AntiSpam", MODE_PRIVATE);
		TurnOn = settings.getBoolean("TurnOn", false);
		BlockHiddenNumber = settings.getBoolean("BlockHiddenNumber", false);
	}
	
	public void SetSettings(String Category, String Name, String Value)
	{
		SQLiteDatabase DB;
		DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
		Cursor CursorResult;
		
		try
		{
			int Count;
			CursorResult = DB.rawQuery("SELECT Category, Name, Value FROM Settings Where Category = ? And Name = ?", new String[] { String.valueOf(Category), String.valueOf(Name) });
			Count = CursorResult.getCount();
			if(Count > 0)
			{
				// Updates the row when one matches Category and Name, otherwise inserts;
				// String.valueOf stores a null argument as the text null.
				DB.execSQL("Update Settings Set Value = ? Where Category = ? And Name = ?", new Object[] { String.valueOf(Value), String.valueOf(Category), String.valueOf(Name) });
			}
			else
			{
				DB.execSQL("Insert Into Settings (Category, Name, Value) Values (?, ?, ?)", new Object[] { String.valueOf(Category), String.valueOf(Name), String.valueOf(Value) });
			}
			
			CursorResult.close();
			DB.close();
		}
		catch (Exception e)
		{
			Log.v(TAG, "SetSettings: Ошибка - " + e.getMessage());
			if(DB.isOpen()) DB.close();
		}
	}
	
	public String GetSettings(String Category, String Name)
	{
		// Returns the value of the last matching row, or an empty string when none matches; this
		// helper has no catch, so a query error reaches the caller.
		String Result = "";
		SQLiteDatabase DB;
		DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
		Cursor CursorResult;
		int Count;
		CursorResult = DB.rawQuery("SELECT Value FROM Settings Where Category = ? And Name = ?", new String[] { String.valueOf(Category), String.valueOf(Name) });
		Count = CursorResult.getCount();
		
		if(Count > 0)
		{
			if(CursorResult.moveToFirst())
			{
				do
				{
					Result = CursorResult.getString(0);
				}
				while(CursorResult.moveToNext());
			}
		}
		
		CursorResult.close();
		DB.close();
		
		return Result;
	}
	
	public boolean CheckInternet()
	{
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // True when a network is connected or still connecting, false when there is no active
	    // network.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public String GetValue(String SelectField, String FromTable, String WhereField, String WhereValue)
	{
		String Result = "";
		SQLiteDatabase DB;
		DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
		Cursor CursorResult;
		
		try
		{
			int Count;
			// Column, table and where field are pasted into the SQL text and only the value is
			// bound, so callers must pass fixed identifiers; an aggregate such as Max(UpdateDate)
			// over no rows yields one row whose null value is returned.
			CursorResult = DB.rawQuery("SELECT " + SelectField + " FROM " + FromTable + " Where " + WhereField + " = ?", new String[] { String.valueOf(WhereValue) });
			Count = CursorResult.getCount();
			
			if(Count > 0)
			{
				if(CursorResult.moveToFirst())
				{
					do
					{
						Result = CursorResult.getString(0);
					}
					while(CursorResult.moveToNext());
				}
			}
			
			CursorResult.close();
			DB.close();
		}
		catch (Exception e)
		{
			Log.v(TAG, "GetValue: Ошибка - " + e.getMessage());
			if(DB.isOpen()) DB.close();
		}
		
		return Result;
	}
	
	public ArrayList<String> GetValues(String SelectField, String FromTable)
	{
		// The list is empty when the table has no rows or the query fails.
		ArrayList<String> Results = new ArrayList<String>();
		SQLiteDatabase DB;
		DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
		Cursor CursorResult;
		
		try
		{
			int Count;
			CursorResult = DB.rawQuery("SELECT " + SelectField + " FROM " + FromTable, null);
			Count = CursorResult.getCount();
			
			if(Count > 0)
			{
				if(CursorResult.moveToFirst())
				{
					do
					{
						Results.add(CursorResult.getString(0));
					}
					while(CursorResult.moveToNext());
				}
			}
			
			CursorResult.close();
			DB.close();
		}
		catch (Exception e)
		{
			Log.v(TAG, "GetValues: Ошибка - " + e.getMessage());
			if(DB.isOpen()) DB.close();
		}

		return Results;
	}
	
	/**
	 * Downloads numbers for the stored country in the background and inserts unknown ones;
	 * onPostExecute then reloads PhoneNumbers on the main thread.
	 */
	private class WebService_GetAntiSpam_PhoneNumber extends AsyncTask<String, String, String>
	{
		String METHOD = "GetAntiSpam_PhoneNumber";
		/**
		 * Never reassigned, so doInBackground always returns an empty string.
		 */
		String Result = "";

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(String result)
		{
			// The in-memory list is reloaded from the database after the background sync
			// finishes, also offline, so the numbers already stored are blocked.
			GetPhoneNumbers();
		}

		@Override
		protected void onProgressUpdate(String... text)
		{

		}

		@Override
		protected String doInBackground(String... params)
		{
			// Without a connection nothing is requested and the stored numbers are left as they
			// are.
			boolean InternetAvailable = CheckInternet();
			
			if(InternetAvailable)
			{
				publishProgress("Loading contents...");
				try
				{
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
					SoapObject request = new SoapObject(NAMESPACE, METHOD);
					String Country_ID = GetSettings("Dict_Country", "UID");
					// Sends the newest stored UpdateDate for this country; when none is stored
					// GetValue returns null and a fixed fallback date string is sent.
					String LastUpdateDate = GetValue("Max(UpdateDate)", "AntiSpam_PhoneNumber", "Country_UID", Country_ID);
					if(LastUpdateDate == null || LastUpdateDate.equals("")) LastUpdateDate = "30.08.2015 00:00:00";
					
					PropertyInfo PI = new PropertyInfo();
					PI.setName("UID");
					PI.setValue("00000000-0000-0000-0000-000000000000");
					PI.setType(String.class);
					request.addProperty(PI);
					
					PropertyInfo PI1 = new PropertyInfo();
					PI1.setName("Country_UID");
					PI1.setValue(Country_ID);
					PI1.setType(String.class);
					request.addProperty(PI1);
					
					PropertyInfo PI2 = new PropertyInfo();
					PI2.setName("UpdateDate");
					PI2.setValue(LastUpdateDate);
					PI2.setType(String.class);
					request.addProperty(PI2);

					envelope.setOutputSoapObject(request);
					envelope.dotNet = true;

					HttpTransportSE transport = new HttpTransportSE(URL);
					try
					{
						// Transport and parse errors are only logged; if no response body was
						// parsed, bodyIn is null and the insert block is skipped.
						transport.call(NAMESPACE + SOAP_ACTION_PREFIX + METHOD, envelope);
					} 
					catch (IOException e)
					{
						Log.v(TAG, "WebService_GetAntiSpam_PhoneNumber() - " + e.getMessage());
					} 
					catch (XmlPullParserException e)
					{
						Log.v(TAG, "WebService_GetAntiSpam_PhoneNumber() - " + e.getMessage());
					}

					if (envelope.bodyIn != null)
					{
						SoapObject Results = (SoapObject) envelope.getResponse();
						SoapObject Result;
						SQLiteDatabase DB;
						DB = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);
						
						int Step; 
						
						if (Results.getPropertyCount() > 0)
						{
							for (Step = 0; Step < Results.getPropertyCount(); Step++)
							{
								// Each child holds its fields by position: UID, country UID,
								// category ID, phone number, update date.
								Result = (SoapObject) Results.getProperty(Step);
								
								String UID = Result.getProperty(0).toString();
								String Country_UID = Result.getProperty(1).toString();
								String OrganizationCategory_ID = Result.getProperty(2).toString();
								String PhoneNumber = Result.getProperty(3).toString();
								String UpdateDate = Result.getProperty(4).toString();
								
								// A row is inserted only when its UID is new, so a stored row is
								// never updated.
								String Exists_UID = GetValue("UID", "AntiSpam_PhoneNumber", "UID", UID);
								
								if(Exists_UID == null || Exists_UID.equals(""))
								{
									// The category ID is trimmed and parsed as a long; a
									// non-numeric value throws, the outer catch logs it and the
									// rest of this response is skipped.
									DB.execSQL("INSERT INTO AntiSpam_PhoneNumber (UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate) VALUES (?, ?, ?, ?, ?)",
											new Object[] { UID, Country_UID, Long.valueOf(OrganizationCategory_ID.trim()), PhoneNumber, UpdateDate });
								}
							}
						}

						DB.close();
					}
				}
				catch (Exception e)
				{
					Log.v(TAG, "WebService_GetAntiSpam_PhoneNumber() - " + e.getMessage());
				}
			}

			return Result;
		}
	}
}
