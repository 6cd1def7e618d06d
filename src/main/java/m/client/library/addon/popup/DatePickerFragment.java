package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Hosts a DatePickerDialog built from the values given to setArguments. The context and listeners
 * are held only in fields, not in the arguments Bundle, and must be set before the dialog is
 * created; a fragment rebuilt without them closes.
 */
public class DatePickerFragment extends DialogFragment {

	DatePickerDialog.OnDateSetListener onDateSetListener;
	Context themedContext;
	DialogInterface.OnCancelListener cancelListener;
	
	private int yy;
	private int mm;
	private int dd;
	
	/**
	 * These defaults hold only until setArguments runs, which overwrites every field.
	 */
	private int low_yy=1901;
	private int low_mm=1;
	private int low_dd=1;
	private int max_yy=2037;
	private int max_mm=12;
	private int max_dd=31;
	// year | month | day
	private int pickerType=7;
	/**
	 * 0 keeps the dialog's default focus.
	 */
	private int focusType;
	
	private boolean reverseFlag=false;
	private String langSet="";

	
	public void setOnDateSetListener(
			DatePickerDialog.OnDateSetListener _onDateSetListener) {
		onDateSetListener = _onDateSetListener;
	}
	
	/**
	 * Must be set before onCreateDialog, because the dialog resolves its layout and strings
	 * through this context.
	 */
	public void setContext(Context _themedContext) {
		themedContext = _themedContext;
	}
	
	public void setOnCancelListener(
			DialogInterface.OnCancelListener _cancelListener) {
		cancelListener = _cancelListener;
	}
	
	@Override
	public void setArguments(Bundle args) {
		// args must be non-null. A missing int key reads as 0 and a missing langSet as null,
		// replacing the defaults above.
		super.setArguments(args); 

		yy = args.getInt("yy");
		mm = args.getInt("mm");
		dd = args.getInt("dd");
		low_yy = args.getInt("low_yy");
		low_mm = args.getInt("low_mm");
		low_dd = args.getInt("low_dd");
		max_yy = args.getInt("max_yy");
		max_mm = args.getInt("max_mm");
		max_dd = args.getInt("max_dd");
		pickerType = args.getInt("pickerType");
		focusType = args.getInt("focusType");
		
		reverseFlag = args.getBoolean("reverseFlag");
		langSet = args.getString("langSet");
		
		
	}

	
	/**
	 * A fragment that the system rebuilds (the screen recreated) has lost its context and
	 * listeners, so it closes instead of showing, and a new picker may open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themedContext == null) {
			setShowsDialog(false);
			dismiss();
			DatePickerUtils.datePickerDuplicateInit();
		}
	}

    public void onCancel(DialogInterface dialog) { 
         super.onCancel(dialog); 
         if( cancelListener!=null )
        	 cancelListener.onCancel(dialog);
    }
    
    @Override  
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
	    // A new dialog is built on each call, and it replaces the static picker and limits shared
	    // by all DatePickerDialog instances.
	    return new DatePickerDialog(
	    				themedContext,
	    				onDateSetListener, 
	    				pickerType,	    				
	    				yy,
	    				mm,
	    				dd,
	    				low_yy, 
	    				low_mm, 
	    				low_dd, 
	    				max_yy,
	    				max_mm,
	    				max_dd,
	    				reverseFlag,
	    				focusType,
	    				langSet);
    } 

}
