package com.brisavel.sollara;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class ScaleView {
    /**
     * This method looks at the layout view heirarchy and makes all the relevant views have relative sizes
     * @param view View whose size, margins, padding and text are scaled, together with its children
     */
    private static void scaleView(Activity activity, View view, float scale) {
    	ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT
        		&& layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)
        	layoutParams.width *= scale;
        
        if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT
        		&& layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT)
        	layoutParams.height *= scale;
        
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = (int)(((ViewGroup.MarginLayoutParams) layoutParams).leftMargin * scale);
            ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = (int)(((ViewGroup.MarginLayoutParams) layoutParams).rightMargin * scale);
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int)(((ViewGroup.MarginLayoutParams) layoutParams).topMargin * scale);
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = (int)(((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin * scale);
        }
        
        view.setLayoutParams(layoutParams);
        
        view.setPadding((int)(view.getPaddingLeft() * scale),
        		(int)(view.getPaddingTop() * scale),
        		(int)(view.getPaddingRight() * scale),
        		(int)(view.getPaddingBottom() * scale));

        //If its a TextView, resize its text
        if(view instanceof TextView)
        {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textView.getTextSize()*scale);
        }
        
        //If its a Spinner, resize every text in its selections
        if(view instanceof Spinner) {
        	Spinner spinner = (Spinner) view;
        	
        	TextView[] options = new TextView[spinner.getCount()];
        	for (int i=0; i<options.length; i++)
        		options[i] = (TextView)spinner.getAdapter().getView(i, null, null);
        	
        	SpinnerAdapter spinnerArrayAdapter = new ScaleView.SpinnerAdapter(activity, options, scale);
        	spinner.setAdapter(spinnerArrayAdapter);
        }

        //If the current view is a container, get the views directly contained by it (not recursively)
        //and call the scaleView method on each.
        if(view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View childView = viewGroup.getChildAt(i);
                scaleView(activity, childView, scale);
            }
        }
    }

    /**
     * Resize Text and elements in the View mainView. This function keeps fixed aspect ratio.
     * @param mainView View of main layout
     * @param activity Activity whose display metrics are used
     */
    public static void scaleContents(View mainView, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        //Get the dimensions of mainView
        ViewGroup.LayoutParams layoutParams =  mainView.getLayoutParams();
        int baseWidth = layoutParams.width;
        int baseHeight = layoutParams.height;

        float mainScale = Math.min((float)screenWidth / baseWidth,(float)screenHeight /baseHeight);

        ScaleView.scaleView(activity, mainView, mainScale);

        //reset the outerContainer's dimensions to maxed out so it fills the screen
        if ((float)screenWidth / baseWidth < (float)screenHeight /baseHeight) {
        	layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
        	layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        
        mainView.setLayoutParams(layoutParams);
    }
	
	public static class SpinnerAdapter extends BaseAdapter {
	
		private TextView[] views;
		private Activity activity;
		float scale;
	
		public SpinnerAdapter(Activity activity, TextView[] views, float scale) {
			super();
			this.views = views;
			this.activity = activity;
			this.scale = scale;
		}
	
		@Override
		public int getCount() {
			return views.length;
		}
	
		@Override
		public Object getItem(int position) {
			return views[position];
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = new TextView(this.activity);
			text.setTextColor(views[position].getTextColors());
			text.setText(views[position].getText());
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,views[position].getTextSize()*scale);
			return text;
		}
	}
}
