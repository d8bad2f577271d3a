/*
 * Main screen of a spam-number blocker. On creation it creates four SQLite tables, downloads empty
 * dictionaries over SOAP when a network is up, then fills a country spinner and a category list
 * from the database. User choices go to two places: the Settings table holds the chosen country
 * UID and each category's check state, and SharedPreferences holds the TurnOn and
 * BlockHiddenNumber flags. A dialog sends a new number to the web service; the returned UID and
 * date are stored locally, with AntiSpamService stopped during the call and started after. Each
 * helper opens its own connection and closes it, and the background tasks and UI callbacks pass
 * values through shared fields.
 */
package kz.garmelia.antispam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Also acts as the item-click listener for the category list; GetDict_OrganizationCategory
 * registers it each time it rebuilds the adapter.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener{

	static String TAG = "AntiSpam";
	/**
	 * Every open in this class uses this file name, so the UI helpers and the background tasks all
	 * read and write the same database.
	 */
	private static String DBNAME = "AntiSpam.db";
	/**
	 * This field is reassigned each time CreateTable, InsertIntoTable or GetServices opens the
	 * database on the UI thread. Do not cache it between calls, because each of those paths closes
	 * it again. The download tasks keep their own connection, so the UI thread can't close it
	 * under them.
	 */
	public static SQLiteDatabase DB;
	
	/**
	 * Null until onCreate reads the string resources, so no web-service task may be started before
	 * that point.
	 */
	public String URL = null;
	public String NAMESPACE = null;
	/**
	 * Each SOAP action is built as NAMESPACE + SOAP_ACTION_PREFIX + the task's METHOD name.
	 */
	public String SOAP_ACTION_PREFIX = null;
	
	/**
	 * InsertIntoTable fills these three counts before it starts any download task. The country and
	 * category tasks compare them with the number of rows the server returns, while the
	 * phone-number count only decides whether that task is started.
	 */
	public int Dict_Country_Count = 0;
	public int Dict_OrganizationCategory_Count = 0;
	public int AntiSpam_PhoneNumber_Count = 0;
	
	Spinner SpinnerCountries = null;
	CheckBox checkBoxBlockHiddenNumber;
	Switch SwitchTurnOn;
	
	/**
	 * Written both by the spinner listener and by GetDict_Country when it chooses the initial
	 * selection.
	 */
	public String CurrentCountryName;
	
	ArrayAdapter<Dict_OrganizationCategoryItem> adapterService;
	List<Dict_OrganizationCategoryItem> list = new ArrayList<Dict_OrganizationCategoryItem>();
	ListView ListView_Dict_OrganizationCategory;
	
	/**
	 * Static and rebuilt from scratch by GetPhoneNumbers: the numbers for the saved country whose
	 * category is checked in Settings.
	 */
	public static ArrayList<String> PhoneNumbers;
	
	/**
	 * Set only by GetConfig from the saved preference; the switch listener writes the preference
	 * but not this field.
	 */
	public static boolean TurnOn;
	
	/**
	 * True until the first GetServices call, which is the only call that applies saved check
	 * states.
	 */
	boolean ShowSaves;
	
	/**
	 * The add-number dialog fills the Save* fields and WebService_SetAntiSpam_PhoneNumber fills
	 * the Saved* fields. They persist between dialogs, and onPostExecute passes all of them to
	 * SetAntiSpam_PhoneNumber.
	 */
	public String SaveCurrentOrganizationCategoryName;
	public String SaveOrganizationCategory_ID;
	public String SavePhoneNumber;
	public String Country_UID;
	public String SavedPhoneNumber_UID;
    public String SavedUpdateDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Set before GetDict_OrganizationCategory runs below, so the first list built shows the
		// saved checks.
		ShowSaves = true;
		
		//Реклама
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		//Webservice
		URL = getResources().getString(R.string.WebService_Url);
		NAMESPACE = getResources().getString(R.string.WebService_Namespace);
		SOAP_ACTION_PREFIX = getResources().getString(R.string.WebService_SoapActionPrefix);
		
		//Страны
		SpinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
		SpinnerCountries.setPrompt("В какой стране живете?");
	    // Each reported selection stores the matching country UID in Settings under
	    // ("Dict_Country", "UID"). Picking the blank first entry looks up a country whose Name is
	    // "" and stores that result, which is "" when no such country exists. GetDict_Country then
	    // treats "" as "nothing saved".
	    SpinnerCountries.setOnItemSelectedListener(new OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	        	CurrentCountryName = parent.getItemAtPosition(position).toString();

	        	String UID = GetValue("UID", "Dict_Country", "Name", CurrentCountryName);
	        	SetSettings("Dict_Country", "UID", UID);
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
	    
	    //Чекбокс "Блокировать скрытые номера"
	    checkBoxBlockHiddenNumber = (CheckBox) findViewById(R.id.checkBoxBlockHiddenNumber);
	    checkBoxBlockHiddenNumber.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the preference is written here; nothing else on this screen reads
				// BlockHiddenNumber.
				SetConfig("BlockHiddenNumber", isChecked);
			}
	    });
	    
	    //Переключатель включения/выключения определителя спам-номеров
	    SwitchTurnOn = (Switch) findViewById(R.id.switchTurnOn);
	    SwitchTurnOn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			//Проверка на первый запуск
			int PhoneNumberCount = GetCount("AntiSpam_PhoneNumber");
			//Проверка на наличие интернета
			boolean InternetAvailable = CheckInternet();
			
			// The switch is blocked only when both things are missing: no stored numbers and no
			// connectivity. With stored numbers the switch works offline, and with connectivity it
			// works even on an empty table.
			if (PhoneNumberCount == 0 && InternetAvailable == false){
				//Защита от дурака
				SetConfig("TurnOn", false);
				// Forcing the switch off here changes its state, so this same listener runs again
				// with isChecked false.
				SwitchTurnOn.setChecked(false);
		
				//Выводим сообщение
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
				dlgAlert.setMessage("Не загружены номера телефонов. Подключитесь к интернету и перезапустите приложение.");
				dlgAlert.setTitle("Нет доступа к интернету");
				dlgAlert.setPositiveButton("OK", null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
			else
			{
				SetConfig("TurnOn", isChecked);
			
				// Turning the switch off only stores false; the service is not stopped here.
				if (isChecked == true && !isServiceRunning(AntiSpamService.class)){
					startService(new Intent(getApplicationContext(), AntiSpamService.class));
				}
			}
		}
	    });
	    
	    //Получение списка организаций
	    ListView_Dict_OrganizationCategory = (ListView) findViewById(R.id.listView_Dict_OrganizationCategory);
	    
	    //Создание таблиц
	    CreateTable();
	    
	    //Заполнение справочников при первом старте приложения и когда они же пустые
	    InsertIntoTable();
	    
	    //Получить список стран
	    GetDict_Country();
	    
	    //Получить список организаций
	    GetDict_OrganizationCategory();

	    //Получить значения чекбоксов и переключателя
	    GetConfig("TurnOn");
	    // These calls come after the listeners above are attached. setChecked with a changed state
	    // fires them, so restoring TurnOn = true runs the switch handler, which checks the number
	    // count and may start the service. CreateTable, InsertIntoTable and the two list loaders
	    // run earlier so that the tables exist before anything queries them.
	    GetConfig("BlockHiddenNumber");
	    
		//Если сервис не запущен, запустим его
        if (!isServiceRunning(AntiSpamService.class)){
        	// Started whatever the saved TurnOn value is; isServiceRunning prevents a second start
        	// request when it is already running.
        	startService(new Intent(getApplicationContext(), AntiSpamService.class));
        }	
	}
	
	/**
	 * Expects each row view to carry its TextView and CheckBox as tags under these ids. The
	 * toggled state is stored in Settings with Name set to the category ID. For example, clicking
	 * the unchecked row "Banks" with ID 3 stores ("Dict_OrganizationCategory", "3", "true").
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    
		//Получаем элементы выбранной строки
	    TextView label = (TextView) v.getTag(R.id.textView_OrgName);
	    CheckBox checkbox = (CheckBox) v.getTag(R.id.checkBox_OrgName);
	    
	    //Ставим/убираем галочку с чекбокса
	    checkbox.setChecked(!checkbox.isChecked());
	    
	    //Сохраняем настройки чекбоксов в таблицу Settings
	    if (checkbox.isChecked()){
	    	// The ID is found by name, so with two categories of the same name GetValue returns
	    	// the last row the cursor yields.
	    	String ID = GetValue("ID", "Dict_OrganizationCategory", "Name", label.getText().toString());
	    	SetSettings("Dict_OrganizationCategory", ID, "true");
	    }
	    else{
	    	String ID = GetValue("ID", "Dict_OrganizationCategory", "Name", label.getText().toString());
	    	SetSettings("Dict_OrganizationCategory", ID, "false");
	    }
	}
	
	/**
	 * IF NOT EXISTS makes repeat calls harmless. No table has a key or unique constraint, so the
	 * UID checks in the insert paths are what keep rows from repeating. Any failure is only
	 * logged.
	 */
	public void CreateTable() {
		try{ 
		  
		  //Открываем БД
			DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
			
			//Если таблицы не существет, создадим ее
			DB.execSQL("CREATE TABLE IF NOT EXISTS Dict_Country" 
		  + " ( UID TEXT, Name TEXT );");
    
			DB.execSQL("CREATE TABLE IF NOT EXISTS Dict_OrganizationCategory" 
		  + " ( ID INTEGER, Name TEXT );");
    
			DB.execSQL("CREATE TABLE IF NOT EXISTS AntiSpam_PhoneNumber" 
		  + " ( UID TEXT, Country_UID TEXT, OrganizationCategory_ID INTEGER, PhoneNumber TEXT, UpdateDate TEXT );");
    
			DB.execSQL("CREATE TABLE IF NOT EXISTS Settings" 
		  + " ( Category TEXT, Name TEXT, Value TEXT );");
			
			DB.close();
		}
		catch(Exception ex){	 
      Log.v(TAG, "CreateTable() - " + ex.getMessage());
		}
	}

	/**
	 * Offline, it warns when any of the three tables is empty. Online, it starts one download task
	 * for each empty table. The counts are stored in fields before execute, because the country
	 * and category tasks read them in the background. Tasks started with execute run one after
	 * another on AsyncTask's default serial executor.
	 */
	public void InsertIntoTable() {

		//Проверим, есть ли интернет
		boolean InternetAvailable = CheckInternet();
				
		//Проверим на количестве записей
		try {
			//Открываем БД
			DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
			//Смотрим, не пустая ли таблица
			Cursor Cursor1 = DB.rawQuery("Select Count(*) From Dict_Country", null);
			// Count(*) always yields exactly one row, so moveToFirst succeeds even on an empty
			// table.
			Cursor1.moveToFirst();
			Dict_Country_Count = Cursor1.getInt(0);
			Cursor1.close();
			
			Cursor1 = DB.rawQuery("Select Count(*) From Dict_OrganizationCategory", null);
			Cursor1.moveToFirst();
			Dict_OrganizationCategory_Count = Cursor1.getInt(0);
			Cursor1.close();
			
			Cursor1 = DB.rawQuery("Select Count(*) From AntiSpam_PhoneNumber", null);
			Cursor1.moveToFirst();
			AntiSpam_PhoneNumber_Count = Cursor1.getInt(0);
			Cursor1.close();
			DB.close();
			
			if (InternetAvailable == false){
				if (Dict_Country_Count == 0 || Dict_OrganizationCategory_Count == 0 || AntiSpam_PhoneNumber_Count == 0){
					//Выводим сообщение
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
					dlgAlert.setMessage("Невозможно загрузить справочники. Подключитесь к интернету и перезапустите приложение.");
					dlgAlert.setTitle("Нет доступа к интернету");
					dlgAlert.setPositiveButton("OK", null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}
			}
			else
			{
				// With a count of 0, the task's count comparison passes for any non-empty server
				// reply, so the table is filled.
				if (Dict_Country_Count == 0){
					//Получаем стандартные справочники
			    	WebService_GetDict_Country GetDict_Country = new WebService_GetDict_Country();
			    	GetDict_Country.execute();
				}
				
				if (Dict_OrganizationCategory_Count == 0){
					//Получаем стандартные справочники
			    	WebService_GetDict_OrganizationCategory GetDict_OrganizationCategory = new WebService_GetDict_OrganizationCategory();
			    	GetDict_OrganizationCategory.execute();		
				}
				
				if (AntiSpam_PhoneNumber_Count == 0){
					//Получаем стандартные справочники телефонных номеров
			    	WebService_GetAntiSpam_PhoneNumber GetAntiSpam_PhoneNumber = new WebService_GetAntiSpam_PhoneNumber();
			    	GetAntiSpam_PhoneNumber.execute();
				}
			}
		}
		catch(Exception ex){	 
			Log.v(TAG, "InsertIntoTable() - " + ex.getMessage());
			if (DB.isOpen()){DB.close();}
		}
	}

	/**
	 * A connecting network counts as available, so a true result does not guarantee that the SOAP
	 * call will succeed.
	 */
	public boolean CheckInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return (netInfo != null && netInfo.isConnectedOrConnecting());		
	}

    /**
     * Downloads the country list and refreshes the spinner afterwards. The background step sends a
     * SOAP 1.2 request with one UID parameter. It replaces the whole table only when the row count
     * differs from Dict_Country_Count, so a reply with the same count but changed names leaves the
     * table unchanged. Returns the field Result, which stays "".
     */
    private class WebService_GetDict_Country extends AsyncTask<String, String, String>{
        
        String METHOD = "GetDict_Country";
        String Result = "";
        ProgressDialog pd; 
        
        @Override
    	protected String doInBackground(String... params) {
            
            // onProgressUpdate is empty, so this call has no visible effect; the dialog text comes
            // from onPreExecute.
            publishProgress("Loading contents...");         
		
            try{
                 
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER12); 
                SoapObject request = new SoapObject (NAMESPACE, METHOD); 
                
				PropertyInfo PI = new PropertyInfo(); 
				PI.setName("UID");
				PI.setValue("YOUR_SERVICE_UID");
				PI.setType(String.class);
				request.addProperty(PI);
                
                envelope.setOutputSoapObject(request); 
                // dotNet makes ksoap2 serialize the request in the style a .NET service expects.
                envelope.dotNet = true; 
        
                HttpTransportSE transport = new HttpTransportSE(URL);

                try { 
                    // Transport and parse errors are only logged. The call then leaves bodyIn
                    // unset, so the check below skips the database step and onPostExecute still
                    // runs.
                    transport.call(NAMESPACE + SOAP_ACTION_PREFIX + METHOD, envelope); 
                } 
                catch (IOException I) {
                	Log.v(TAG, "WebService_GetDict_Country() - " + I.getMessage());
                }
                catch (XmlPullParserException X) { 
                	Log.v(TAG, "WebService_GetDict_Country() - " + X.getMessage());
                }         
                if (envelope.bodyIn != null) { 
                    // A SOAP fault makes getResponse throw; the outer catch logs it, so the table
                    // is left untouched.
                    SoapObject Results = (SoapObject)envelope.getResponse(); 
        
            		//Открываем БД
        			SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
                    
            		//Если таким же количеством записей не совпало - заполняем таблицу новыми данными
            		if (Dict_Country_Count != Results.getPropertyCount()){
            			
            			//Удаляем все записи таблицы
            			DB.execSQL("DELETE FROM Dict_Country");
            			
	                    for (int Step = 0 ; Step < Results.getPropertyCount() ; Step ++) 
	                    {
	                        // Each returned item must hold UID at property 0 and Name at property
	                        // 1; the values are bound as parameters, not concatenated into the
	                        // SQL.
	                        SoapObject Result = (SoapObject)Results.getProperty(Step);
	                        String UID = Result.getProperty(0).toString();
	                        String Name = Result.getProperty(1).toString();
	        				DB.execSQL("INSERT INTO Dict_Country (UID, Name) VALUES (?, ?)", new Object[]{UID, Name});
	                    }
            		}
                    DB.close();
                }
            }
            catch (Exception ex){
            	Log.v(TAG, "GetDict_Country() - " + ex.getMessage());
            }
            // Always "", because the field is never reassigned in this task.
            return Result;
        }
        @Override
        protected void onPostExecute(String file_url){
            pd.dismiss();
            // Rebuilds the spinner from whatever the table now holds, even if the download failed.
            GetDict_Country();
        } 
        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground. The non-cancelable dialog blocks the
            // screen until onPostExecute dismisses it.
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Подождите");
            pd.setMessage("Загрузка справочника...");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
    
    /**
     * Same flow as the country task, applied to Dict_OrganizationCategory and compared with
     * Dict_OrganizationCategory_Count.
     */
    private class WebService_GetDict_OrganizationCategory extends AsyncTask<String, String, String>{
        
        String METHOD = "GetDict_OrganizationCategory";
        String Result = "";
        ProgressDialog pd; 
        
        @Override
    	protected String doInBackground(String... params) {
            
            publishProgress("Loading contents...");         
		
            try{
                 
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER12); 
                SoapObject request=new SoapObject (NAMESPACE, METHOD); 
                
				PropertyInfo PI = new PropertyInfo(); 
				PI.setName("UID");
				PI.setValue("YOUR_SERVICE_UID");
				PI.setType(String.class);
				request.addProperty(PI);
                
                envelope.setOutputSoapObject(request); 
                envelope.dotNet = true; 
        
                HttpTransportSE transport = new HttpTransportSE(URL);

                try { 
                    transport.call(NAMESPACE + SOAP_ACTION_PREFIX + METHOD, envelope); 
                } 
                catch (IOException I) { 
                	Log.v(TAG, "WebService_GetDict_OrganizationCategory() - " + I.getMessage());
                }
                catch (XmlPullParserException X) { 
                	Log.v(TAG, "WebService_GetDict_OrganizationCategory() - " + X.getMessage());
                }         
                if (envelope.bodyIn != null) { 
                    SoapObject Results = (SoapObject)envelope.getResponse(); 
        
            		//Открываем БД
        			SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
                    
            		//Если таким же количеством записей не совпало - заполняем таблицу новыми данными
            		if (Dict_OrganizationCategory_Count != Results.getPropertyCount()){
            			
            			//Удаляем все записи таблицы
            			DB.execSQL("DELETE FROM Dict_OrganizationCategory");

            			//Заполняем таблицу новыми записями из интернета
	                    for(int Step = 0; Step < Results.getPropertyCount(); Step ++) 
	                    {
	                        SoapObject Result= (SoapObject)Results.getProperty(Step);
	                        String ID = Result.getProperty(0).toString();
	                        String Name = Result.getProperty(1).toString();
	        				// ID arrives as text; the column's INTEGER affinity makes SQLite store
	        				// numeric strings such as "3" as the integer 3.
	        				DB.execSQL("INSERT INTO Dict_OrganizationCategory (ID, Name) VALUES (?, ?)", new Object[]{ID, Name});
	                    }
            		}
            		
                    DB.close();
                }
            }
            catch (Exception ex){
                Log.v(TAG, "GetDict_OrganizationCategory() - " + ex.getMessage());
            }
            return Result;
        }
        @Override
        protected void onPostExecute(String file_url){
            pd.dismiss();
            // ShowSaves is already false by the time this runs, so the rebuilt list shows every
            // category unchecked.
            GetDict_OrganizationCategory();
        } 
        @Override
        protected void onPreExecute(){
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Подождите");
            pd.setMessage("Загрузка справочника...");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
    
    /**
     * Fetches only numbers for the saved country changed after the newest local UpdateDate for
     * that country, and appends rows whose UID is not stored yet. Nothing is deleted.
     * onPostExecute only closes the dialog and does not rebuild PhoneNumbers.
     */
    private class WebService_GetAntiSpam_PhoneNumber extends AsyncTask<String, String, String>{
        
        String METHOD = "GetAntiSpam_PhoneNumber";
        String Result = "";
        ProgressDialog pd; 
        
        @Override
    	protected String doInBackground(String... params) {
            
            publishProgress("Loading contents...");         
		
            try{
                 
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER12); 
                SoapObject request=new SoapObject (NAMESPACE, METHOD); 
                
    			// Writes the shared Country_UID field from the background thread; the submit task
    			// overwrites the same field.
    			Country_UID = GetSettings("Dict_Country", "UID");
    			
    			// Max over no rows still returns one row whose value is NULL, so GetValue can
    			// return null as well as "". Both are handled next.
    			String LastUpdateDate = GetValue("Max(UpdateDate)", "AntiSpam_PhoneNumber", "Country_UID", Country_UID);
    			if (LastUpdateDate == null || LastUpdateDate.equals("")){
    				// Without local rows for the country, a fixed starting timestamp is sent, so
    				// the server returns numbers from that point on.
    				LastUpdateDate = "30.08.2015 00:00:00";
    			}

    			PropertyInfo PI = new PropertyInfo(); 
				PI.setName("UID");
				PI.setValue("YOUR_SERVICE_UID");
				PI.setType(String.class);
				request.addProperty(PI);
                
				PropertyInfo PI1 = new PropertyInfo(); 
				PI1.setName("Country_UID");
				PI1.setValue(Country_UID);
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

                try { 
                    transport.call(NAMESPACE + SOAP_ACTION_PREFIX + METHOD, envelope); 
                } 
                catch (IOException I) { 
                	Log.v(TAG, "WebService_GetAntiSpam_PhoneNumber() - " + I.getMessage());
                }
                catch (XmlPullParserException X) { 
                	Log.v(TAG, "WebService_GetAntiSpam_PhoneNumber() - " + X.getMessage());
                }         
                if (envelope.bodyIn != null) { 
                    SoapObject Results = (SoapObject)envelope.getResponse(); 
        
            		//Открываем БД
        			SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
                    
            		//Добавляем только номера, которых ещё нет в таблице
	                    if (Results.getPropertyCount() > 0){
		                    for (int Step = 0 ; Step < Results.getPropertyCount() ; Step ++) 
		                    {
		                        SoapObject Result = (SoapObject)Results.getProperty(Step);
		                        // Each item is read by position: UID, Country_UID,
		                        // OrganizationCategory_ID, PhoneNumber, UpdateDate. The local
		                        // Country_UID shadows the field.
		                        String UID = Result.getProperty(0).toString();
		                        String Country_UID = Result.getProperty(1).toString();
		                        String OrganizationCategory_ID = Result.getProperty(2).toString();
		                        String PhoneNumber = Result.getProperty(3).toString();
		                        String UpdateDate = Result.getProperty(4).toString();
		                        
		                        // Duplicates are skipped by UID. For example, if the reply has 3
		                        // items and one UID is already stored, 2 rows are inserted.
		                        // GetValue opens its own connection while DB is still open.
		                        String Exists_UID = GetValue("UID", "AntiSpam_PhoneNumber", "UID", UID);
		                        if (Exists_UID == null || Exists_UID.equals("")){
		                        	DB.execSQL("INSERT INTO AntiSpam_PhoneNumber (UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate) VALUES (?, ?, ?, ?, ?)",
			        				new Object[]{UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate});
		        				}
		                    }
	            		}
                    DB.close();
                }
            }
            catch (Exception ex){
                Log.v(TAG, "GetAntiSpam_PhoneNumber() - " + ex.getMessage());
            }
            return Result;
        }
        @Override
        protected void onPostExecute(String file_url){
            pd.dismiss();
        } 
        @Override
        protected void onPreExecute(){
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Подождите");
            pd.setMessage("Загрузка справочника...");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
    
    /**
     * Submits one number and stores the server's reply locally. onPreExecute stops the service,
     * the background step sends UID, Country_UID, OrganizationCategory_ID and PhoneNumber, and
     * onPostExecute inserts the row and starts the service again. If the call fails,
     * SavedPhoneNumber_UID keeps its previous value, which is null on the first submit, so nothing
     * is inserted.
     */
    private class WebService_SetAntiSpam_PhoneNumber extends AsyncTask<String, String, String>{
        
        String METHOD = "SetAntiSpam_PhoneNumber";
        String Result = "";
        ProgressDialog pd; 
        
        @Override
    	protected String doInBackground(String... params) {
            
            publishProgress("Loading contents...");         
		
            try{
                 
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER12); 
                SoapObject request = new SoapObject (NAMESPACE, METHOD); 
                
    			Country_UID = GetSettings("Dict_Country", "UID");
    			
				PropertyInfo PI = new PropertyInfo(); 
				PI.setName("UID");
				PI.setValue("YOUR_SERVICE_UID");
				PI.setType(String.class);
				request.addProperty(PI);
                
				PropertyInfo PI1 = new PropertyInfo(); 
				PI1.setName("Country_UID");
				PI1.setValue(Country_UID);
				PI1.setType(String.class);
				request.addProperty(PI1);
				
				PropertyInfo PI2 = new PropertyInfo(); 
				PI2.setName("OrganizationCategory_ID");
				PI2.setValue(SaveOrganizationCategory_ID);
				// The category ID is held as a String but declared here as Integer for the SOAP
				// type.
				PI2.setType(Integer.class);
				request.addProperty(PI2);
				
				PropertyInfo PI3 = new PropertyInfo(); 
				PI3.setName("PhoneNumber");
				PI3.setValue(SavePhoneNumber);
				PI3.setType(String.class);
				request.addProperty(PI3);
                
                envelope.setOutputSoapObject(request); 
                envelope.dotNet = true; 
        
                HttpTransportSE transport = new HttpTransportSE(URL);

                try { 
                    transport.call(NAMESPACE + SOAP_ACTION_PREFIX + METHOD, envelope); 
                } 
                catch (IOException I) { 
                	Log.v(TAG, "WebService_SetAntiSpam_PhoneNumber() - " + I.getMessage());
                }
                catch (XmlPullParserException X) { 
                	Log.v(TAG, "WebService_SetAntiSpam_PhoneNumber() - " + X.getMessage());
                }         
                if (envelope.bodyIn != null) { 
                    // The reply must hold the new record UID at property 0 and its update date at
                    // property 1.
                    SoapObject Result= (SoapObject)envelope.getResponse(); 
                    SavedPhoneNumber_UID = Result.getProperty(0).toString();
                    SavedUpdateDate = Result.getProperty(1).toString();
                }
            }
            catch (Exception ex){
                Log.v(TAG, "SetAntiSpam_PhoneNumber() - " + ex.getMessage());
            }
            return Result;
        }
        @Override
        protected void onPostExecute(String file_url){
            //Добавляем PhoneNumber_UID и Updatedate в БД
        	SetAntiSpam_PhoneNumber(SavedPhoneNumber_UID, Country_UID, SaveOrganizationCategory_ID, SavePhoneNumber, SavedUpdateDate);
        	
            //Если сервис не запущен, запустим его
            if (!isServiceRunning(AntiSpamService.class)){
            	startService(new Intent(getApplicationContext(), AntiSpamService.class));
            }
            
            //Убираем диалоговое окно
            pd.dismiss();
        } 
        @Override
        protected void onPreExecute(){
            //Останавливаем сервис
            if (isServiceRunning(AntiSpamService.class)){
            	stopService(new Intent(getApplicationContext(), AntiSpamService.class));
            }
            
            //Показываем диалоговое окно
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Подождите");
            pd.setMessage("Сохранение номера...");
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected void onProgressUpdate(String... text) {
        }
    }
    
    /**
     * GetValues puts an empty entry first whenever the table has rows. Sorting keeps that entry at
     * position 0, because "" sorts before any non-empty string. The sort reorders the same list
     * the adapter was given.
     */
    public void GetDict_Country()
    {
    	//Сначала выберем данные из БД
    	ArrayList<String> Countries = GetValues("Name", "Dict_Country");
    	ArrayAdapter<String> adapterCountry = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Countries);
    	adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerCountries.setAdapter(adapterCountry);
    	Collections.sort(Countries); 

		//Теперь берем текущую выбранную страну
		String UID = GetSettings("Dict_Country", "UID");
		// With no saved country, the device locale's display country name is matched against the
		// names in the list. Either way, once the spinner reports the selection, its listener in
		// onCreate writes the matching UID to Settings.
		if (UID.equals("")){
	    	//Получить текущий регион и выбрать его по умолчанию
			CurrentCountryName = getResources().getConfiguration().locale.getDisplayCountry();
	        int spinnerPosition = adapterCountry.getPosition(CurrentCountryName);
	        SpinnerCountries.setSelection(spinnerPosition);
		}
		else{
			CurrentCountryName = GetValue("Name", "Dict_Country", "UID", UID);
	        int spinnerPosition = adapterCountry.getPosition(CurrentCountryName);
	        SpinnerCountries.setSelection(spinnerPosition);
		}
    }
    
    /**
     * Called at start-up and after the category download; a new adapter replaces the old one each
     * time.
     */
    public void GetDict_OrganizationCategory(){
    	adapterService = new AdapterDict_OrganizationCategory(this, GetServices());
        ListView_Dict_OrganizationCategory.setAdapter(adapterService);
        ListView_Dict_OrganizationCategory.setOnItemClickListener(this);
    }
    
    /**
     * Checked state comes from Settings rows whose Value is 'true'; their Name column holds the
     * category ID as text. For example, the row ("Dict_OrganizationCategory", "3", "true") makes
     * the item with ID 3 appear checked. This is why the ID is compared through String.valueOf.
     */
    private List<Dict_OrganizationCategoryItem> GetServices() {

    	list = new ArrayList<Dict_OrganizationCategoryItem>();

    	ArrayList<String> Service_IDS = GetValues("SELECT Name FROM Settings WHERE Category = 'Dict_OrganizationCategory' AND Value = 'true' Order By Name ");
		DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		try
		{		
			String SQL = "SELECT ID, Name FROM Dict_OrganizationCategory Order By Name ";
			Cursor Result = DB.rawQuery(SQL, null);
			
			if (Result.moveToFirst())
			{
				do {
					int ID = Result.getInt(0);
					String Name = Result.getString(1);
					
					// On the first call every row is added with its saved check state, unchecked
					// when none is saved. Later calls add every row unchecked.
					if (ShowSaves){
		    			list.add(new Dict_OrganizationCategoryItem(ID, Name, Service_IDS.contains(String.valueOf(ID))));
					}
					else{
						list.add(new Dict_OrganizationCategoryItem(ID, Name, false));
					}
				} while (Result.moveToNext());
			}
			Result.close();
			
			if (DB.isOpen()){
				DB.close();
			}
		}
		catch(Exception ex){	 
            Log.v(TAG, "GetServices() - " + ex.getMessage());
		}
		
		// Cleared even if the query failed, so saved states are offered on the first call only.
		if (ShowSaves == true){
			ShowSaves = false;
		}
		
    	return list;
    }
    
    /**
     * Leaves the list empty when no country is saved. Otherwise it keeps the numbers of that
     * country whose category ID appears among the checked Settings rows. GetSettings opens a
     * second connection while DB is open.
     */
    public void GetPhoneNumbers(){
    	
    	MainActivity.PhoneNumbers = new ArrayList<String>();
    	
    	SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
    	String Country_UID = GetSettings("Dict_Country", "UID");
    	
    	if (!Country_UID.equals("")){
	    	try {		
				Cursor CursorResult = DB.rawQuery("SELECT PhoneNumber FROM AntiSpam_PhoneNumber Where Country_UID = ? And OrganizationCategory_ID IN (Select Name From Settings Where Category = 'Dict_OrganizationCategory' And Value = 'true')", new String[]{Country_UID});
				int Count = CursorResult.getCount();
				
				if (Count > 0){
					if (CursorResult.moveToFirst()){
						do {
							String Result = CursorResult.getString(0);
							MainActivity.PhoneNumbers.add(Result);
						} while (CursorResult.moveToNext());
					}
				}
				CursorResult.close();
				DB.close();
		    	}
				catch(Exception ex){	 
		            Log.v(MainActivity.TAG, "GetPhoneNumbers: Ошибка - " + ex.getMessage());
		            if (DB.isOpen()){DB.close();}
			}
    	}
    	// Covers the path with no saved country, where the try block never runs.
    	if (DB.isOpen()){DB.close();}
    }
    
	/**
	 * Runs arbitrary SQL and returns the first column of the last row. It returns "" when there
	 * are no rows, and null when that column is NULL.
	 */
	public String GetValue(String SQL)
	{
		String Result = "";
		
		SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		
		try {		
			Cursor CursorResult = DB.rawQuery(SQL, null);
			
			int Count = CursorResult.getCount();
			if (Count > 0)
			{
				if (CursorResult.moveToFirst())
				{
					do {
						Result = CursorResult.getString(0);
					} while (CursorResult.moveToNext());
				}
			}
			CursorResult.close();
			DB.close();
		}
		catch(Exception ex){	 
            Log.v(MainActivity.TAG, "GetValue: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
		}

		return Result;
	}

	/**
	 * Table and column names are concatenated into the SQL, while WhereValue is bound. A null
	 * WhereValue becomes the text "null" through String.valueOf. With several matches, the value
	 * from the last row the cursor yields is returned; for example, two rows named "Banks" with
	 * IDs 2 and 5, read in that order, give "5".
	 */
	public String GetValue(String SelectField, String FromTable, String WhereField, String WhereValue)
	{
		String Result = "";
		
		SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

		try {		
			Cursor CursorResult = DB.rawQuery("SELECT " + SelectField + " FROM " + FromTable + " Where " + WhereField + " = ?", new String[]{String.valueOf(WhereValue)});
			int Count = CursorResult.getCount();
			
			if (Count > 0)
			{
				if (CursorResult.moveToFirst())
				{
					do {
						Result = CursorResult.getString(0);
					} while (CursorResult.moveToNext());
				}
			}
			CursorResult.close();
			DB.close();
		}
		catch(Exception ex){	 
            Log.v(MainActivity.TAG, "GetValue: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
		}

		return Result;
	}
	
	/**
	 * Returns 0 both for an empty table and on any error, so callers cannot tell the two cases
	 * apart.
	 */
	public int GetCount(String FromTable)
	{
		int Result = 0;
		
		SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

		try {		
			Cursor CursorResult = DB.rawQuery("SELECT Count(*) FROM " + FromTable, null);
			if (CursorResult != null){
				if (CursorResult.moveToFirst()){
					Result = CursorResult.getInt(0);
				}
			}
			CursorResult.close();
			DB.close();
		}
		catch(Exception ex){	 
            Log.v(MainActivity.TAG, "GetCount: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
		}

		return Result;
	}
	
	/**
	 * Prepends "" only when the query returns rows, so spinners get a blank first choice: three
	 * rows give four entries, and an empty table gives an empty list.
	 */
	public ArrayList<String> GetValues(String SelectField, String FromTable)
	{
		ArrayList<String> Results = new ArrayList<String>();
		
		SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		
		try {		
			Cursor CursorResult = DB.rawQuery("SELECT " + SelectField + " FROM " + FromTable, null);
			int Count = CursorResult.getCount();
			
			if (Count > 0)
			{
				Results.add("");
				if (CursorResult.moveToFirst())
				{
					do {
						Results.add(CursorResult.getString(0));
					} while (CursorResult.moveToNext());
				}
			}
			CursorResult.close();
			DB.close();
		}
		catch(Exception ex){	 
            Log.v(MainActivity.TAG, "GetValues: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
		}

		return Results;
	}
	
	/**
	 * Unlike the two-argument version, this adds no blank leading entry.
	 */
	public ArrayList<String> GetValues(String SQL)
	{
		ArrayList<String> Results = new ArrayList<String>();
		
		SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		
		try {		
			Cursor CursorResult = DB.rawQuery(SQL, null);
			int Count = CursorResult.getCount();
			
			if (Count > 0)
			{
				
				if (CursorResult.moveToFirst())
				{
					do {
						Results.add(CursorResult.getString(0));
					} while (CursorResult.moveToNext());
				}
			}
			CursorResult.close();
			DB.close();
		}
		catch(Exception ex){	 
            Log.v(MainActivity.TAG, "GetValues: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
		}

		return Results;
	}
    
    /**
     * Upsert by (Category, Name): updates existing rows, otherwise inserts one. Calling it twice
     * with ("Dict_Country", "UID", x) leaves one row holding the latest x.
     */
    public void SetSettings(String Category, String Name, String Value)
    {
    	SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
    	try {		
    		Cursor CursorResult = DB.rawQuery("SELECT Category, Name, Value FROM Settings Where Category = ? And Name = ?", new String[]{Category, Name});
    		int Count = CursorResult.getCount();
    		
    		if (Count > 0){
    			DB.execSQL("Update Settings Set Value = ? Where Category = ? And Name = ?", new Object[]{Value, Category, Name});
    		}
    		else
    		{
    			DB.execSQL("Insert Into Settings (Category, Name, Value) Values (?, ?, ?)", new Object[]{Category, Name, Value});
    		}
    		CursorResult.close();
    		DB.close();
    	}
    	catch(Exception ex){	 
            Log.v(MainActivity.TAG, "SetSettings: Ошибка - " + ex.getMessage());
            if (DB.isOpen()){DB.close();}
    	}
    }
    
    /**
     * Returns "" when no row matches. It has no try/catch, so database errors reach the caller,
     * unlike the other helpers.
     */
    public String GetSettings(String Category, String Name){
    	String Result = "";
    	
    	SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

    	Cursor CursorResult = DB.rawQuery("SELECT Value FROM Settings Where Category = '" + Category + "' And Name = '" + Name + "'", null);
    	int Count = CursorResult.getCount();

    	if (Count > 0){
    		if (CursorResult.moveToFirst()){
    			do {
    				Result = CursorResult.getString(0);
    			} while (CursorResult.moveToNext());
    		}
    	}
    	CursorResult.close();
    	DB.close();
    	
    	return Result;
    }
    
/**
 * Opens the add-number dialog only when a network is up, since saving needs the server.
 */
public void ButtonSave_Click(View v) {
	//Проверим, есть ли интернет
	boolean InternetAvailable = CheckInternet();	
	if (InternetAvailable == true){
		
	    final Dialog dialog = new Dialog(this);
	    dialog.setTitle("Новый номер");
	    dialog.setCancelable(false);
	    dialog.setContentView(R.layout.global_sender_add);

	    final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerGlobalOrganizationCategory);
	    final EditText editTextPhoneNumber = (EditText) dialog.findViewById(R.id.editText_PhoneNumber);
	    final Button buttonSave = (Button) dialog.findViewById(R.id.buttonGlobalSave);
	    final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonGlobalCancel);
	    
	    // The blank first entry looks up a category with Name "", which normally yields "". The
	    // Save button's check then blocks saving until a real category is chosen.
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            	SaveCurrentOrganizationCategoryName = parent.getItemAtPosition(position).toString();
            	SaveOrganizationCategory_ID = GetValue("ID", "Dict_OrganizationCategory", "Name", SaveCurrentOrganizationCategoryName);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	    
	    buttonSave.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	if (SaveOrganizationCategory_ID == null || SaveOrganizationCategory_ID.equals("")){
    	        	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
    	        	dlgAlert.setTitle("Важно!");
    	        	dlgAlert.setMessage("Выберите категорию организации");
    	        	dlgAlert.setPositiveButton("OK", null);
    	        	dlgAlert.setCancelable(true);
    	        	dlgAlert.create().show();
    	    	}
    	    	else
    	    	{
    	    		String PhoneNumber = editTextPhoneNumber.getText().toString();
    	    		
    	    		if (PhoneNumber == null || PhoneNumber.length() <= 0){
    		        	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
    		        	dlgAlert.setTitle("Важно!");
    		        	dlgAlert.setMessage("Введите номер телефона");
    		        	dlgAlert.setPositiveButton("OK", null);
    		        	dlgAlert.setCancelable(true);
    		        	dlgAlert.create().show();
    	    		}
    	    		else
    	    		{
    		        	// Normalizes the input by prepending "+", turning "+8" into "+7", and
    		        	// removing spaces, a doubled "+" and dashes. For example, "8
    		        	// 701-123-45-67" becomes "+87011234567"→"+77011234567", and "+7 701
    		        	// 1234567" becomes "+77011234567".
    		        	SavePhoneNumber = "+" + editTextPhoneNumber.getText().toString();
    		        	
    		        	SavePhoneNumber = SavePhoneNumber.replace("+8", "+7");
    		        	SavePhoneNumber = SavePhoneNumber.replace(" ", "");
    		        	SavePhoneNumber = SavePhoneNumber.replace("++", "+");
    		        	SavePhoneNumber = SavePhoneNumber.replace("-", "");
    		        	
    		        	//Отправляем номер на сервер
    		        	WebService_SetAntiSpam_PhoneNumber SetAntiSpam_PhoneNumber = new WebService_SetAntiSpam_PhoneNumber();
    		        	// The task reads SavePhoneNumber and the category fields later, on its own
    		        	// thread; the dialog is dismissed without waiting for the result.
    		        	SetAntiSpam_PhoneNumber.execute();
    		        	
    		            //Убираем диалоговое окно
    		        	dialog.dismiss();
    	    		}
    	    	}
            }
        });
	    buttonCancel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	dialog.cancel();
            }
        });
	    
		// Filled after the listeners are attached, with a blank first entry from GetValues.
		ArrayList<String> Items = GetValues("Name", "Dict_OrganizationCategory");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Items);

        spinner.setAdapter(adapter);
	
	    dialog.show();
	}
	else
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage("Невозможно сохранить номер. Для сохранения номера требуется подключение к интернету.");
		dlgAlert.setTitle("Нет доступа к интернету");
		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
}

	/**
	 * Inserts only when UID is non-null, differs from the fixed value tested here, and is not
	 * already stored. This keeps a repeated reply with the same UID from adding a second row.
	 */
	public void SetAntiSpam_PhoneNumber(String UID, String Country_UID, String OrganizationCategory_ID, String PhoneNumber, String UpdateDate)
	{
		if (UID != null && !UID.equals("00000000-0000-0000-0000-000000000000")){
			
			SQLiteDatabase DB = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
			try {		
				Cursor CursorResult = DB.rawQuery("SELECT UID FROM AntiSpam_PhoneNumber Where UID = ?", new String[]{UID});
				int Count = CursorResult.getCount();
				
				if (Count == 0){
					DB.execSQL("Insert Into AntiSpam_PhoneNumber (UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate) Values (?, ?, ?, ?, ?)", new Object[]{UID, Country_UID, OrganizationCategory_ID, PhoneNumber, UpdateDate});
				}
				CursorResult.close();
			}
			catch(Exception ex){	 
	            Log.v(MainActivity.TAG, "SetAntiSpam_PhoneNumber: Ошибка - " + ex.getMessage());
	            if (DB.isOpen()){DB.close();}
			}
			DB.close();
		}
	}
    
    public void SetConfig(String Name, boolean Value)
    {
    	// The file name "AntiSpam" must match what the service reads.
    	SharedPreferences settings = getSharedPreferences("AntiSpam", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(Name, Value);

    	// commit writes synchronously, so the value is on disk before the service is started in
    	// the switch listener.
    	editor.commit();
    }
    
    /**
     * Missing keys read as false. Only the names "TurnOn" and "BlockHiddenNumber" update a
     * control, and setChecked fires that control's listener when the state changes.
     */
    public void GetConfig(String Name)
    {
    	SharedPreferences settings = getSharedPreferences("AntiSpam", Context.MODE_PRIVATE);
    	
    	//Получим значение
    	boolean Value = settings.getBoolean(Name, false); 
    	
    	//Вставляем в чекбокс или переключатель
    	if (Name.equals("TurnOn")){
    		TurnOn = Value;
    		SwitchTurnOn.setChecked(Value);
    	}
    	if (Name.equals("BlockHiddenNumber")){
    		checkBoxBlockHiddenNumber.setChecked(Value);
    	}
    }
    
    /**
     * Matches by fully qualified class name against the services reported by
     * ActivityManager.getRunningServices.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
