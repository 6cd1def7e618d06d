package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Alert dialog wrapping a DatePicker whose title shows the chosen year, month and day, and
 * optionally the weekday. It reports OK and Cancel through OnDateSetListener.
 */
public class DatePickerDialog extends	AlertDialog 
						implements	DialogInterface.OnClickListener, 
                        	    	DatePicker.OnDateChangedListener {
	
    /**
     * day is the weekday (0 = Sunday … 6 = Saturday), or -1 when there is none. cancelY is true
     * when the dialog closed through any button other than OK.
     */
    public interface OnDateSetListener {
    	void onDateSet(DatePicker view, 
    					int year, 
    					int monthOfYear, 
    					int dayOfMonth, 
    					int day, 
    					boolean cancelY);
    }

    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /**
     * Static, like the limits and reverseDisplay below, so the most recently constructed
     * dialog's picker is the one the static limit checks act on. Each instance uses mPicker.
     */
    private static DatePicker mDatePicker;
    private DatePicker mPicker;
    private final OnDateSetListener mCallBack;
    private final Calendar mCalendar;
    private Context mContext;
    
    private int mInitialYear;
    private int mInitialMonth;
    private int mInitialDay;
	private int mFocusType=0;
	private String mLangSet="";
	private int LAYOUT_DATE_PICKER_DIALOG=0;
	
	static boolean reverseDisplay;

	static int mlimitlowYear;
		
	static int mlimitlowMonth;
	
	static int mlimitlowDate;
	
	static int mlimitmaxYear;
	
	static int mlimitmaxMonth;
	
	static int mlimitmaxDate;

	private int ID_PICKER=0;
	
	// shown fields as bit flags: 1 = year, 2 = month, 4 = day
	private int TYPE=0;
       	
	 public DatePickerDialog(Context context,
            OnDateSetListener callBack,
            int type, 
            int year, 
            int monthOfYear, 
            int dayOfMonth, 
			int limitlowYear, 
			int limitlowMonth, 
			int limitlowDate, 
			int limitmaxYear, 
			int limitmaxMonth, 
			int limitmaxDate, 
			boolean reverseDisplay){
		 
		 // Uses the Theme_Panel theme. type selects which fields are shown.
		 this(context,
		            android.R.style.Theme_Panel,
		            callBack,
		            type,
		            year, 
		            monthOfYear, 
		            dayOfMonth,
		            limitlowYear, 
		            limitlowMonth, 
		            limitlowDate, 
		            limitmaxYear, 
		            limitmaxMonth, 
		            limitmaxDate,
		            reverseDisplay);
		 
	 }
	
    public DatePickerDialog(Context context,
                            OnDateSetListener callBack,
                            int year,
                            int monthOfYear,
                            int dayOfMonth,
                            int limitlowYear,
                            int limitlowMonth,
                            int limitlowDate,
                            int limitmaxYear,
                            int limitmaxMonth,
                            int limitmaxDate,
                            boolean reverseDisplay) {
    
        	// Type 7 shows year, month and day.
        	this(context,
                android.R.style.Theme_Panel,
                callBack,
                7,
                year, 
                monthOfYear, 
                dayOfMonth,
                limitlowYear, 
                limitlowMonth, 
                limitlowDate, 
                limitmaxYear, 
                limitmaxMonth, 
                limitmaxDate,
                reverseDisplay);
    	}

    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param limitlowYear The lower year of the dialog.
     * @param limitlowMonth The lower month of the dialog.
     * @param limitlowDate The lower date of the dialog.
     * @param limitmaxYear The upper year of the dialog.
     * @param limitmaxMonth The upper month of the dialog.
     * @param limitmaxDate The upper date of the dialog.
     * @param reverseDisplay Whether or not the display is reversed.
     */
    public DatePickerDialog(Context context,
                            OnDateSetListener callBack,
                            int type, 
                            int year,
                            int monthOfYear,
                            int dayOfMonth,
                            int limitlowYear,
                            int limitlowMonth,
                            int limitlowDate,
                            int limitmaxYear,
                            int limitmaxMonth,
                            int limitmaxDate,
                            boolean reverseDisplay,
                            int focusType,
                            String language) {
    
    	this(context,
                android.R.style.Theme_Panel,
                callBack,
                type,
                year,
                monthOfYear, 
                dayOfMonth,
                limitlowYear,
                limitlowMonth, 
                limitlowDate, 
                limitmaxYear, 
                limitmaxMonth, 
                limitmaxDate, 
                reverseDisplay);
    	
    	// Set after delegation. Nothing reads the focus type until show().
    	mFocusType=focusType;
    	mLangSet=language;
    	
    }
    
    /**
     * @param context The context the dialog is to run in.
     * @param theme the theme to apply to this dialog
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param limitlowYear The lower year of the dialog.
     * @param limitlowMonth The lower month of the dialog.
     * @param limitlowDate The lower date of the dialog.
     * @param limitmaxYear The upper year of the dialog.
     * @param limitmaxMonth The upper month of the dialog.
     * @param limitmaxDate The upper date of the dialog.
     * @param reverseDisplay Whether or not the display is reversed.
     */
    public DatePickerDialog(Context context,
            				int theme,
            				OnDateSetListener callBack,
					        int year,
					        int monthOfYear,
					        int dayOfMonth,
					        int limitlowYear,
					        int limitlowMonth,
					        int limitlowDate,
					        int limitmaxYear,
					        int limitmaxMonth,
					        int limitmaxDate,
					        boolean reverseDisplay) {
    	
    	this(context,
    			theme,
    			callBack,
    			7,
    			year, 
    			monthOfYear, 
    			dayOfMonth,
    			limitlowYear, 
    			limitlowMonth, 
    			limitlowDate, 
    			limitmaxYear, 
    			limitmaxMonth, 
    			limitmaxDate, 
    			reverseDisplay);
    }

    /**
     * @param context The context the dialog is to run in.
     * @param theme the theme to apply to this dialog
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param limitlowYear The lower year of the dialog.
     * @param limitlowMonth The lower month of the dialog.
     * @param limitlowDate The lower date of the dialog.
     * @param limitmaxYear The upper year of the dialog.
     * @param limitmaxMonth The upper month of the dialog.
     * @param limitmaxDate The upper date of the dialog.
     * @param reverseDisplay Whether or not the display is reversed.
     */
    public DatePickerDialog(Context context,
            				int theme,
            				OnDateSetListener callBack,
            				int type,
					        int year,
					        int monthOfYear,
					        int dayOfMonth,
					        int limitlowYear,
					        int limitlowMonth,
					        int limitlowDate,
					        int limitmaxYear,
					        int limitmaxMonth,
					        int limitmaxDate,
					        boolean reverseDisplay) {
    	
        // Order matters here. initID must run before inflate, because the IDs are 0 until
        // resolved. mContext and mCalendar must be set before updateTitle reads them.
        super(context, theme);
        
        initID(context);
        
        mContext=context;

        mCallBack = callBack;

        mInitialYear=year;
        mInitialMonth=monthOfYear;
        mInitialDay=dayOfMonth;    

        DatePickerDialog.reverseDisplay=reverseDisplay;
        
        mlimitlowYear = limitlowYear;
        mlimitlowMonth = limitlowMonth;
        mlimitlowDate = limitlowDate;

        mlimitmaxYear = limitmaxYear;
        mlimitmaxMonth = limitmaxMonth;
        mlimitmaxDate = limitmaxDate;
        
        // Written before updateTitle, which decides the title layout from TYPE.
        TYPE=type;

        mCalendar = Calendar.getInstance();
        updateTitle(mInitialYear, mInitialMonth, mInitialDay);
    
        this.setButton(CommonLibUtil.getResourceString(mContext, "mp_ok"), this);
        this.setButton2(CommonLibUtil.getResourceString(mContext, "mp_cancel"), this);
        
        LayoutInflater inflater = (LayoutInflater) context
        			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
        View view = inflater.inflate(LAYOUT_DATE_PICKER_DIALOG, null);
        setView(view);
        
        // The static picker is replaced here, so checklowlimit and checkmaxlimit act on this
        // dialog from now on.
        mDatePicker = (DatePicker) view.findViewById(ID_PICKER);
        mPicker = mDatePicker;
        mDatePicker.setType(type);    
        // Registers this dialog as the change listener, so each change in the picker rebuilds the
        // title.
        mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, this);
        
        
    }
    
    /**
     * Looks up the layout and view IDs by name in the app's package. A missing resource gives 0,
     * and inflate then fails.
     */
    private void initID(Context context){
    	
    	Resources res=context.getResources();
    	 LAYOUT_DATE_PICKER_DIALOG=res.getIdentifier("addon_popup_date_picker_dialog", "layout", context.getPackageName());
    	 ID_PICKER=res.getIdentifier("picker", "id", context.getPackageName());     
    }
    

    public void show() {
    	super.show();
    	// Focus is applied only after the window is shown. A focus type of 0 or less keeps the
    	// default focus.
    	if(mFocusType>0)
    		mPicker.setFocus(mFocusType);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (mCallBack != null) {   
        	
        	
        	// The weekday comes from mCalendar, which holds the date last passed to updateTitle,
        	// not a fresh read of the picker. It is sent only when the day field is shown.
        	if( which==BUTTON_POSITIVE ) {
        		
        		mPicker.clearFocus();
        		if( (TYPE&4)!=0 )
        			mCallBack.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth(), mCalendar.getTime().getDay(), false);
        		else
        			mCallBack.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth(), -1, false);
        		
        	}else{        		
        		// Every button other than OK, including Cancel, reports the picker's current
        		// values with cancelY true and day -1.
        		mCallBack.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth(), -1 , true);
        	}
        }
    }

    
    public void onDateChanged(DatePicker view, int year, 
                                final int month, final int day) {
     
         updateTitle(year, month, day);
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mInitialYear=year;
        mInitialMonth=monthOfYear;
        mInitialDay=dayOfMonth;
        mPicker.updateDate(mInitialYear, mInitialMonth, mInitialDay);
    }

    /**
     * Builds the title from the TYPE bits. Parts are ordered year, month, day, or day, month, year
     * when reverseDisplay is set. The parts are joined with single spaces. For example, TYPE 3
     * gives "yyyy <year> MM <month>" with no weekday. The weekday is appended only when both month
     * and day are shown.
     */
    private void updateTitle(int year, int month, int day) {
        // Calendar is lenient by default, so a day past the month's end rolls into the next month
        // instead of failing.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);  
        
        StringBuffer sb=new StringBuffer();
               
        if(reverseDisplay){

        	if( (TYPE&4)!=0 ){    
        		SimpleDateFormat df1 = new SimpleDateFormat("dd");
        		sb.append(df1.format(mCalendar.getTime())+" ");
        		sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_day"));
        	}
               
        	if( (TYPE&2)!=0 ){    
        		if(sb.length()!=0) sb.append(" ");
        		// month is a 0-based Calendar.MONTH value, so month 0 is shown as "01".
        		SimpleDateFormat df2 = new SimpleDateFormat("MM");
        		sb.append(df2.format(mCalendar.getTime())+" ");
        		sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_month"));
        	}
        	
        	if( (TYPE&1)!=0 ){       
        		if(sb.length()!=0) sb.append(" ");
        		SimpleDateFormat df3 = new SimpleDateFormat("yyyy");          
        		sb.append(df3.format(mCalendar.getTime())+" ");
        		sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_year"));
        	}
        }else{
        	
        	if( (TYPE&1)!=0 ){  
        		SimpleDateFormat df3 = new SimpleDateFormat("yyyy");     
        		sb.append(df3.format(mCalendar.getTime())+" ");
        		sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_year"));
        	}
               
        	if( (TYPE&2)!=0 ){  
        		if(sb.length()!=0) sb.append(" ");
        		SimpleDateFormat df2 = new SimpleDateFormat("MM");
    			sb.append(df2.format(mCalendar.getTime())+" ");
    			sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_month"));
        	}
        	
        	if( (TYPE&4)!=0 ){   
        		if(sb.length()!=0) sb.append(" ");
        		SimpleDateFormat df1 = new SimpleDateFormat("dd"); 
        		sb.append(df1.format(mCalendar.getTime())+" ");
        		sb.append(CommonLibUtil.getResourceString(mContext, "mp_addon_popup_day"));
        	}
        	
        }
          
        if( 	(TYPE&4)!=0 &&
        		(TYPE&2)!=0 )
        	setTitle(sb.toString()+" "+week_str(mCalendar.getTime().getDay()));
        else
        	setTitle(sb.toString());
    
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Only the picker's date is saved under these keys. The limits (static) and the type (per
        // dialog) are not part of the Bundle.
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mPicker.getYear());
        state.putInt(MONTH, mPicker.getMonth());
        state.putInt(DAY, mPicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        // A missing key reads as 0. init also re-registers this dialog as the change listener.
        mPicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }
    
    
    
    
    /**
     * Returns true when the date is on or after the lower limit. In the limit year, a date before
     * it snaps the picker to the limit and returns false. For example, with limit (Y, 3, 10), the
     * date (Y, 1, 5) becomes (Y, 3, 10). A year before the limit year returns false and leaves the
     * picker unchanged.
     */
    public static boolean checklowlimit(int year , int month , int date)
    {

    	
    	if( mlimitlowYear <=year)
    	{
    		if( mlimitlowYear == year)
    		{
    			if( mlimitlowMonth > month)
    			{
    				mDatePicker.updateDate(year, mlimitlowMonth, mlimitlowDate);    				
    			}else if( mlimitlowMonth == month)
    			{
    				if( mlimitlowDate > date)
    				{
    					mDatePicker.updateDate(year, month, mlimitlowDate);
    				}else
    				{
    					return true;
    				}    				
    			}else
    			{
    				return true;
    			}
    		}else{
    			return true;
    		}    		
    	}
    	return false;
    }
    
    /**
     * Mirror of checklowlimit. It returns true when the date is on or before the upper limit. In
     * the limit year, a later month or day is snapped back to the limit and false is returned. A
     * year after the limit year returns false without changing the picker.
     */
    public static boolean checkmaxlimit(int year , int month , int date)
    {
    	if( mlimitmaxYear >=year)
    	{
    		if( mlimitmaxYear == year)
    		{
    			if( mlimitmaxMonth < month)
    			{
    				mDatePicker.updateDate(year, mlimitmaxMonth, mlimitmaxDate);
    				
    			}else if( mlimitmaxMonth == month)
    			{
    				if( mlimitmaxDate < date)
    				{
    					mDatePicker.updateDate(year, month, mlimitmaxDate);
    				}else
    				{
    					return true;
    				}
    				
    			}else
    			{
    				return true;
    				
    			}
    		}else
    		{
    			return true;
    		}  
    			
    	}
    	return false;
    }
    
    // DAY_OF_WEEK as returned by Date.getDay(): 0 = Sunday ... 6 = Saturday
    public String week_str(int DAY_OF_WEEK)
    {
    	String week_week_str="";
    	switch(DAY_OF_WEEK)
    	{
    		case 0:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_sunday");
    	    	break;
    		case 1:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_monday");
    	    	break;
    		case 2:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_tuesday");
    	    	break;
    		case 3:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_wednesday");
    	    	break;
    		case 4:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_thursday");
    	    	break;
    		case 5:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_friday");
    	    	break;
    		case 6:
    			week_week_str=CommonLibUtil.getResourceString(mContext, "mp_addon_popup_saturday");
    	    	break;
    	}
    	return week_week_str;
    }
}
