/*
 * Shows a week-by-week timetable of group classes for one installation. It downloads a JSON array
 * of days from the server in a background task, turns each day into a DayGroup holding
 * ClassSession rows, and shows them as pages of a ViewPager through ScheduleAdapter. The fields
 * currentDayIndex, days and dataLoaded are shared by every handler. Day buttons, arrow buttons and
 * swipes all move currentDayIndex. refreshView then keeps the pager, the date label, the
 * highlighted day button and the week-range label in step. The views must be found in onCreate
 * before the task starts, and navigation only works once onPostExecute has parsed the data and set
 * dataLoaded.
 */
package com.alralia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.family.FamilySelectorActivity;
import app.model.ClassSession;
import app.model.DayGroup;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ScheduleAdapter;

public class ActividadesColectivasActivityGeneral extends FamilySelectorActivity {
	
	/**
	 * Index into days and, because the adapter is built from the same list, also the pager page
	 * shown; parseActivities resets it to 0 and every handler keeps it within 0..days.size()-1.
	 */
	public int currentDayIndex=0;
	/**
	 * Raw list of DayGroup entries in response order, each with a "dd-MM-yyyy" date string that
	 * the label and weekday methods parse.
	 */
	List days;
	ProgressBar progressBar;
	/**
	 * Gates the day and arrow handlers; it becomes true only after onPostExecute has parsed the
	 * response and parseActivities has returned without throwing.
	 */
	boolean dataLoaded=false;
	int themeId=-1;
	Context context;
	Button buttonSunday;
	Button buttonMonday;
	Button buttonTuesday;
	Button buttonWednesday;
	Button buttonThursday;
	Button buttonFriday;
	Button buttonSaturday;
	TextView dateLabel;
	TextView weekRangeLabel;
	ScheduleAdapter adapter;
	ViewPager pager;
	Button buttonToday;
	Button buttonLeftArrow;
	Button buttonRightArrow;
	LinearLayout hiddenLayout;
	/**
	 * Monday of the displayed week in "dd-MM-yyyy" form, rewritten by updateWeekRange on each
	 * refresh.
	 */
	String weekStartDate;

	/**
	 * Navigates to the day of the given week (1-7) and refreshes the display.
	 * @param dayOfWeek weekday number, 1-7.
	 */
	@SuppressLint("SimpleDateFormat")
	private void navigateToWeekday(int dayOfWeek){
		// Without loaded data, days is still null, so the handler only shows a toast.
		if( dataLoaded )	{
			Calendar cal=Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			try {
				// The current page's date is parsed to learn its weekday; a date that does not
				// match the pattern is only printed and nothing moves.
				cal.setTime(dateFormat.parse(((DayGroup)days.get(currentDayIndex)).date));
				int currentWeekDay= cal.get(Calendar.DAY_OF_WEEK);
				// Shift so that Monday = 1,... Sunday = 7
				if( currentWeekDay==1 ){
					currentWeekDay=7;
				}
				else
					currentWeekDay--;
				// The offset is in list entries, so it lands on the requested weekday only when
				// the entries are consecutive days; e.g. current page Wednesday (Calendar 4,
				// shifted to 3) and Friday pressed (5) gives +2.
				int increaseDays= (dayOfWeek - currentWeekDay);
				// A target before the first or past the last loaded day leaves the index unchanged
				// and shows the no-data toast instead.
				if (((currentDayIndex +increaseDays) >= 0) && ((currentDayIndex +increaseDays) < days.size())) {
					currentDayIndex +=increaseDays;
					pager.setCurrentItem(currentDayIndex, true);
				}
				else	showNoDataMessage();
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		else		{
			Toast.makeText(this, StringIds.msgDataNotLoaded, Toast.LENGTH_SHORT).show();		}

	}

	/**
	 * Updates the date label above the day buttons to the currently selected activity's date.
	 */
	private void updateDateLabel(){
		// The date must be "dd-MM-yyyy", so characters 3 to 5 are the month; "-MM-" is replaced by
		// " <month name> ", giving "dd <month name> yyyy".
		String strDate= ((DayGroup)days.get(currentDayIndex)).date;
		String monthStr= strDate.substring(3, 5);
		String month= getMonthName(monthStr);
		strDate= strDate.replace("-" + monthStr + "-", " " + month + " ");
		dateLabel.setText(strDate);
	}

	/**
	 * Returns the localized month name for a 2-digit month code ("01"-"12").
	 */
	private String getMonthName(String monthCode){
		// Any code outside "01" to "12" falls through the switch and yields the empty string, so
		// the label would just lose the month.
		String result="";
		switch(monthCode){
			case "01": result= getString(StringIds.monthJanuary); break;
			case "02": result= getString(StringIds.monthFebruary); break;
			case "03": result= getString(StringIds.monthMarch); break;
			case "04": result= getString(StringIds.monthApril); break;
			case "05": result= getString(StringIds.monthMay); break;
			case "06": result= getString(StringIds.monthJune); break;
			case "07": result= getString(StringIds.monthJuly); break;
			case "08": result= getString(StringIds.monthAugust); break;
			case "09": result= getString(StringIds.monthSeptember); break;
			case "10": result= getString(StringIds.monthOctober); break;
			case "11": result= getString(StringIds.monthNovember); break;
			case "12": result= getString(StringIds.monthDecember); break;
		}
		return result;
	}

	/**
	 * Moves the pager without animation and redraws the three labels; the arrow handlers and the
	 * page-change listener both rely on this to keep the header in step with the page.
	 */
	public void refreshView(){
		pager.setCurrentItem(currentDayIndex);
		updateDateLabel();
		updateDayHighlight();
		updateWeekRange();
	}
	
    public void parseActivities( JSONArray response)	{
    	
    	// A fresh list replaces any earlier one, and the index goes back to the first day, before
    	// any row is read.
    	days=new ArrayList();
		try{
			currentDayIndex=0;
			for(int i=0;i<response.length();i++)
			{
				DayGroup dayGroup =new DayGroup();
				List classes=new ArrayList();
				JSONObject row = response.getJSONObject(i);
				dayGroup.date=row.getString("fecha");
				JSONArray innerRows=row.getJSONArray("clases");
				for(int j=0;j<innerRows.length();j++)
				{
					JSONObject innerRow=innerRows.getJSONObject(j);
					ClassSession clase=new ClassSession();
					clase.name=innerRow.getString("Nombre");
					clase.startTime=innerRow.getString("HoraInicio");
					clase.endTime=innerRow.getString("HoraFin");
					clase.color=innerRow.getInt("color");
					clase.imageId=innerRow.getInt("idImagen");
					clase.imageModifiedDate=innerRow.getString("FechaModificacionImagen");
					// TieneImagen is only read when present and not JSON null; otherwise hasImage
					// keeps whatever ClassSession starts with.
					if(! innerRow.isNull("TieneImagen"))
						clase.hasImage=innerRow.getBoolean("TieneImagen");
					// Icono, ValorIntensidad, ValorIntensidadTotal and ColorIcono are optional:
					// missing keys give "" or 0, while Nombre, HoraInicio, HoraFin, color,
					// idImagen and FechaModificacionImagen must be present or the row throws.
					clase.icon=innerRow.has("Icono") ? innerRow.getString("Icono") : "";

					clase.intensity = innerRow.has("ValorIntensidad") ? innerRow.getInt("ValorIntensidad") : 0;
					clase.totalIntensity = innerRow.has("ValorIntensidadTotal") ? innerRow.getInt("ValorIntensidadTotal") : 0;
					clase.iconColor = innerRow.has("ColorIcono") ? innerRow.getInt("ColorIcono") : 0;
					// A sent value of 0 is treated the same as a missing one, so an icon color of
					// 0 is always shown as black.
					if(clase.iconColor==0)
						clase.iconColor = Color.BLACK;	// default
					// The installation the rows' images are requested for, as ClassSession.parseJson sets it.
					clase.installationId = InstallationState.installationId;
					classes.add(clase);
				}
				dayGroup.classes=classes;
				days.add(dayGroup);

			}
		}
		catch(Exception e)	{
		}
		// Any exception inside the loop is swallowed, so the adapter gets only the days completed
		// before the first bad row; the day being read at that moment is dropped.
		adapter=new ScheduleAdapter(ActividadesColectivasActivityGeneral.this,days);
		pager.setAdapter(adapter);
		refreshView();



        // Swipes report the new page here, which updates the shared index and redraws the labels
        // so the day buttons and arrows start from the swiped-to day.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			public void onPageSelected(int position) {
				currentDayIndex=position;
				refreshView();
			}
		});
    }

	/**
	 * Checks the weekday of the currently selected activity and highlights the corresponding
	 * day button.
	 */
	@SuppressLint("SimpleDateFormat")
	public void updateDayHighlight(){
		// Uses the raw Calendar weekday (1 = Sunday ... 7 = Saturday) because highlightDayButton
		// switches on the Calendar constants, unlike navigateToWeekday's Monday-first numbering.
		Calendar cal=Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		try {
			cal.setTime(dateFormat.parse(((DayGroup)days.get(currentDayIndex)).date));
			int currentWeekDay= cal.get(Calendar.DAY_OF_WEEK);
			highlightDayButton(currentWeekDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Highlights the day button for the given Calendar weekday constant (1=Sunday ... 7=Saturday).
	 */
	public void highlightDayButton(int idDay){
		// Every button is first reset to the normal background and foreground colors, so only one
		// day stays highlighted after each call.
		buttonMonday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonMonday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonTuesday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonTuesday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonWednesday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonWednesday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonThursday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonThursday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonFriday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonFriday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonSaturday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonSaturday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		buttonSunday.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		buttonSunday.setTextColor(InstallationState.installationConfig.getForegroundColor());
		// The chosen button swaps the two colors: its text takes the background color and its
		// background takes the foreground color; any value outside 1 to 7 leaves all buttons
		// plain.
		switch(idDay){
		case Calendar.SUNDAY:
			buttonSunday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonSunday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonSunday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.MONDAY:
			buttonMonday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonMonday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonMonday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.TUESDAY:
			buttonTuesday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonTuesday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonTuesday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.WEDNESDAY:
			buttonWednesday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonWednesday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonWednesday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.THURSDAY:
			buttonThursday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonThursday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonThursday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.FRIDAY:
			buttonFriday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonFriday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonFriday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		case Calendar.SATURDAY:
			buttonSaturday.setBackgroundResource(DrawableIds.highlightDayBackground);
			buttonSaturday.setTextColor(InstallationState.installationConfig.getBackgroundColor());
			buttonSaturday.setBackgroundColor(InstallationState.installationConfig.getForegroundColor());
			break;
		}
	}

	/**
	 * Finds the Monday of the week that contains the currently selected activity and displays
	 * the week's date range in the range label (e.g. "01 Mar - 07 Mar").
	 */
	@SuppressLint("SimpleDateFormat")
	public void updateWeekRange(){
		Calendar cal=Calendar.getInstance();
		DateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy");
		DateFormat dmFormat = new SimpleDateFormat("dd-MM");
		try {
			// The current day is stepped back one day at a time until it is a Monday, which takes
			// at most six steps; a Monday date is kept as it is.
			cal.setTime(dayFormat.parse(((DayGroup)days.get(currentDayIndex)).date));
			boolean isMonday= false;
			while(!isMonday){
				int currentWeekDay= cal.get(Calendar.DAY_OF_WEEK);
				if(currentWeekDay != Calendar.MONDAY)
					cal.add(Calendar.DATE , -1);
				else
					isMonday= true;
			}
			// The short "dd-MM" form feeds the label, while weekStartDate keeps the full
			// "dd-MM-yyyy" form of the same Monday.
			String strFromDate= dmFormat.format(cal.getTime());
			weekStartDate= dayFormat.format(cal.getTime());
			String monthStr= strFromDate.substring(3, 5);
			String month= getMonthName(monthStr);
			// Only the month part after the separator is replaced, not a day with the same digits
			strFromDate= strFromDate.replace("-" + monthStr, "-" + month);
			strFromDate= strFromDate.replace('-', ' ');
			// Monday plus 6 days is the Sunday that closes the range, even when it falls in the
			// next month or year, which Calendar.add handles.
			cal.add(Calendar.DATE , 6);
			String strToDate= dmFormat.format(cal.getTime());
			monthStr= strToDate.substring(3, 5);
			month= getMonthName(monthStr);
			strToDate= strToDate.replace("-" + monthStr, "-" + month);
			strToDate= strToDate.replace('-', ' ');
			weekRangeLabel.setText(strFromDate + " - " + strToDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Shared toast for any move that would leave the range of loaded days.
	 */
	public void showNoDataMessage()	{Toast.makeText(this, StringIds.msgNoActivities, Toast.LENGTH_SHORT).show();							}
          
    /**
     * Click handlers for the seven day buttons, numbered Monday = 1 through Sunday = 7 to match
     * the shifted weekday in navigateToWeekday.
     */
    public void lunes(View v) {	navigateToWeekday(1);            }
    
    public void martes(View v) {	navigateToWeekday(2);       }
    
    public void miercoles(View v) {	navigateToWeekday(3);              }
    
    public void jueves(View v) {	navigateToWeekday(4);           }
    
    public void viernes(View v) {	navigateToWeekday(5);           }
    
    public void sabado(View v) {	navigateToWeekday(6);            }
    
    public void domingo(View v) {	navigateToWeekday(7);           }

	/**
	 * Previous-day arrow: the index is decremented first and restored if it drops below 0, so the
	 * first day stays selected and the no-data toast appears.
	 */
	public void izquierda(View v) {
		if( dataLoaded )	{
			// refreshView then moves the pager, and its page-change listener redraws with the same
			// index.
			currentDayIndex=currentDayIndex-1;
			if(currentDayIndex>=0 )	refreshView();
			else	{
				currentDayIndex=currentDayIndex+1;
				showNoDataMessage();			}
		}
		else
			Toast.makeText(this, StringIds.msgDataNotLoaded, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Next-day arrow, mirroring izquierda with days.size() as the upper bound.
	 */
	public void derecha(View v) {
		if( dataLoaded )	{
			currentDayIndex=currentDayIndex+1;
			if(currentDayIndex<days.size() )	refreshView();
			else	{
				currentDayIndex=currentDayIndex-1;
				showNoDataMessage();			}
		}
		else
			Toast.makeText(this, StringIds.msgDataNotLoaded, Toast.LENGTH_SHORT).show();

	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityLayout);
		// Called before the views are looked up; the result of loadFamily is not used here.
		loadFamily();
		setTitle(InstallationState.installationConfig.getCenterName());

		context = ActividadesColectivasActivityGeneral.this;
		// All views are cached here because the task's constructor and onPostExecute touch
		// progressBar and the labels, so this must run before the task is created.
		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		dateLabel = (TextView) findViewById(ViewIds.textDate);
		weekRangeLabel = (TextView) findViewById(ViewIds.textWeekRange);
		buttonMonday = (Button) findViewById(ViewIds.buttonMonday);
		buttonTuesday = (Button) findViewById(ViewIds.buttonTuesday);
		buttonWednesday = (Button) findViewById(ViewIds.buttonWednesday);
		buttonThursday = (Button) findViewById(ViewIds.buttonThursday);
		buttonFriday = (Button) findViewById(ViewIds.buttonFriday);
		buttonSaturday = (Button) findViewById(ViewIds.buttonSaturday);
		buttonSunday = (Button) findViewById(ViewIds.buttonSunday);
		pager = (ViewPager) findViewById(ViewIds.viewPager);
		themeId = InstallationState.installationConfig.getThemeId();
		buttonToday = (Button) findViewById(ViewIds.buttonToday);
		buttonLeftArrow = (Button) findViewById(ViewIds.buttonLeftArrow);
		buttonRightArrow = (Button) findViewById(ViewIds.buttonRightArrow);
		hiddenLayout = (LinearLayout) findViewById(ViewIds.hiddenLayout);
		// Hidden, but still taking up its place in the layout, until code shows it; it gets the
		// accent color below.
		hiddenLayout.setVisibility(View.INVISIBLE);

		findViewById(ViewIds.layoutBackground).setBackground(AppUtils.loadIcon(7, this.getResources(), this.getApplicationContext()));
		findViewById(ViewIds.layoutBackgroundBottom).setBackground(AppUtils.loadIcon(8, this.getResources(), this.getApplicationContext()));
		findViewById(ViewIds.hiddenLayout).setBackgroundColor(InstallationState.installationConfig.getAccentColor());
		findViewById(ViewIds.buttonHeaderLeft).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		findViewById(ViewIds.buttonHeaderRight).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		findViewById(ViewIds.buttonRightArrow).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		findViewById(ViewIds.buttonLeftArrow).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		findViewById(ViewIds.buttonToday).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		((Button) findViewById(ViewIds.buttonHeaderLeft)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonHeaderRight)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonRightArrow)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonLeftArrow)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonToday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonMonday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonTuesday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonWednesday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonThursday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonFriday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonSaturday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((Button) findViewById(ViewIds.buttonSunday)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		findViewById(ViewIds.buttonMonday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonTuesday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonWednesday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonThursday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonFriday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonSaturday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.buttonSunday).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		((TextView)findViewById(ViewIds.textDate)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((TextView)findViewById(ViewIds.textWeekRange)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		((TextView)findViewById(ViewIds.textHeader)).setTextColor(InstallationState.installationConfig.getForegroundColor());
		findViewById(ViewIds.textDate).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.textWeekRange).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.textHeader).setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
		findViewById(ViewIds.headerLayout).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
		((ImageView)findViewById(ViewIds.imageArrowLeft)).setScaleType(ScaleType.CENTER_INSIDE);
		((ImageView)findViewById(ViewIds.imageArrowLeft)).setImageDrawable(AppUtils.loadIcon(113, context.getResources(),getApplicationContext()));
		((ImageView)findViewById(ViewIds.imageArrowRight)).setScaleType(ScaleType.CENTER_INSIDE);
		((ImageView)findViewById(ViewIds.imageArrowRight)).setImageDrawable(AppUtils.loadIcon(114, context.getResources(),getApplicationContext()));
		// The key is scoped to one installation and is built below from the same installation id
		// that is sent in the URL.
		ApiSecretBuilder secret = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        
		dataLoaded=false;
		int installationId = InstallationState.installationConfig.getInstallationId();
  
        // A configured id of 0 or less falls back to the id held in InstallationState.
        if (installationId <= 0) {
            installationId = InstallationState.installationId;
        }
  
        // HTTPS GET URL: host and API base path from configuration, then the endpoint path, the
        // installation id and the generated secretKey as query parameters.
        String url =
                "https://"
                        + InstallationState.installationConfig.getHost()
                        + getString(StringIds.apiBasePath)
                        + "ActividadesColectivas/GetRecuperarClasesColectivasPublica"
                        + "?idInstalacion="
                        + installationId
                        + "&secretKey="
                        + secret.buildKey(installationId);

        // Runs asynchronously, so onCreate returns before any data exists; until onPostExecute
        // finishes, dataLoaded stays false.
        new FetchActivitiesTask()
            .execute(url);
    
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the page saved under "posicionPager" by onSaveInstanceState; the key must match
		// there.
		pager.setCurrentItem(savedInstanceState.getInt("posicionPager"));
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the visible page so a recreated activity can return to the same day.
		outState.putInt("posicionPager", pager.getCurrentItem());
	}

	@Override
	public void onResume() {
		super.onResume();
		// InstallationState.init runs on every resume, including the first one after onCreate.
		InstallationState.init(this);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.activityMenu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 // Handle item selection
	 int itemId = item.getItemId();
	 // The action-bar home button just closes this screen.
	 if (itemId == android.R.id.home) {
	  finish();    
	  return true;
	 }
	 // Logout opens FullLoginActivity and finishes this activity so Back does not return to the
	 // timetable.
	 if (itemId == ViewIds.menuItemLogout) {
	  // Logout
	  Intent intent = new Intent(getApplicationContext(), FullLoginActivity.class);
	  startActivity(intent);
	  finish();        
	  return true;
	 }
	 return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches the timetable text off the UI thread and hands it to parseActivities on the UI
	 * thread.
	 */
	class FetchActivitiesTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Runs on the creating thread, here the UI thread in onCreate, so the spinner shows before
		 * the request starts.
		 */
		public FetchActivitiesTask(){
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... urls) {
			// Only the first URL is used; the result is the raw response text, and a null result
			// is treated as a failed request.
			return HttpUtils.getText(urls[0]);
		}

		@Override
		protected void onPostExecute(final String response) {

			// The spinner is hidden whatever the outcome, before the response is checked.
			progressBar.setVisibility(View.INVISIBLE);
			if (response != null) {
				// The literal texts "null", "KO" and "[]" (any letter case) mean the server has no
				// classes; both labels show the message and dataLoaded stays false.
				if (response.equalsIgnoreCase("null") || response.equalsIgnoreCase("KO") || response.equalsIgnoreCase("[]")) {
					Toast.makeText(context, getString(StringIds.msgNoClasses),
							Toast.LENGTH_LONG).show();
					weekRangeLabel.setText(getString(StringIds.msgNoClasses));
					dateLabel.setText(getString(StringIds.msgNoClasses));
				} else {
					try {
						// Text that is not a JSON array throws here and goes to the load-error
						// toast, so parseActivities and dataLoaded=true are skipped.
						JSONArray json = new JSONArray(response);
                        parseActivities(json);
						dataLoaded=true;
					} catch (Exception e) {
						// Also reached if parseActivities itself throws, for example while
						// refreshing the labels; navigation then stays disabled.
						Toast.makeText(context, getString(StringIds.msgLoadError), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(context, getString(StringIds.msgRequestFailed),
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
