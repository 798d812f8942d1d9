/*
 * Builds and draws an alphabetical side index for a sorted contact list. buildSideIndex turns a
 * cursor into {letter, start, end} entries, and loadSideIndex turns those entries into a column of
 * evenly weighted TextViews, thinned to fit the view's height. onSizeChanged redraws from the last
 * stored list.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout
{
	private volatile int measuredWidth = 0;
	private volatile int measuredHeight = 0;
	private Handler handler = null;
	private ArrayList items = new ArrayList();
	
	
	public CustomLinearLayout(Context context)
	{
		super(context);
	}
	
	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}	
	

	/**
	 * Trace for names Amy, Ann, Bob: row 0 finds "A" unlike "" and adds {"",-1,-1}; row 2 adds
	 * {"A",0,1}; after the loop {"B",2,2} is added, and the leading dummy entry is removed. An
	 * empty cursor gives an empty list.
	 */
	public static ArrayList buildSideIndex(Cursor cursor, String columnName)
	{
	    // each entry = {letter, start index, end index}

	    ArrayList sectionList = new ArrayList();

	    int start =0;
	    int indx = 0;
	    String def = "";
	    cursor.moveToFirst();
	    int columnIndex= cursor.getColumnIndex(columnName);
	    Log.d("column Index", String.valueOf(columnIndex));
	    if (cursor.moveToFirst()) {
	        do
	        {
	            String letter = cursor.getString(columnIndex).substring(0, 1);
	
	            // All rows starting with a digit are grouped under a single "#" section, which is
	            // only opened when the previous section was not "#".
	            if (letter.charAt(0)>='0' && letter.charAt(0)<='9' )
	            {
	                if (!"#".equalsIgnoreCase(def))
	                {
	                    def = "#";
	                    sectionList.add(new Object[] { def.toUpperCase(), start - 1, indx - 1 });
	                    start = indx + 1;
	                }
	            }
	            else if (!letter.equalsIgnoreCase(def))
	            {
	                sectionList.add(new Object[] { def.toUpperCase(), start - 1, indx - 1 });
	                start = indx + 1;
	                def = letter;
	            }
	            indx++;
	        } while (cursor.moveToNext());
	    }
	    
	    sectionList.add(new Object[] { def.toUpperCase(), start - 1, cursor.getCount() -1 });
	    if(sectionList.size()>0){
	    	 sectionList.remove(0);
	    }
	    return sectionList;
	}

	
	/**
	 * The list is only stored and drawn when the view already has a height; for example, height
	 * 200 gives maxSize 10, so 26 entries are halved to 13 and then 6, delta becomes 26/6 = 4, and
	 * entries 0, 4, 8, 12, 16, 20 and 24 are shown.
	 */
	public final void loadSideIndex(ArrayList indexList)
	{
		Log.v("In method", "Load Side Index");
		int indexHeight = this.getHeight();
		Log.d("Side Index Height", String.valueOf(indexHeight));
		if (indexHeight > 0)
		{
			items = indexList;
			this.removeAllViews();
			Log.d("Index List Size", ""+indexList.size());
			int indexListSize = indexList.size();
			int maxSize = (int) Math.floor(this.getHeight() / 20);

			Log.d("Index List Size", "Index List Size : " + indexListSize);
			if (indexListSize > 0)
			{

				while (indexListSize > maxSize)
				{
					indexListSize = indexListSize / 2;
				}

				// Both operands are ints, so the division truncates before the result is widened
				// to double.
				double delta = indexList.size() / indexListSize;
				double c = 1;

				while (c <= indexList.size())
				{
					String curr = ((Object[]) indexList.get((int) c - 1))[0].toString();
					TextView tv = new TextView(getContext());
					tv.setText(curr);
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(15);
					// Equal weight 1.0 spreads the labels evenly over the full height.
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
					tv.setLayoutParams(lp);
					this.addView(tv);					
					c += delta;
				}
				
			}
		}
	}

	
	@Override
	protected void onMeasure(int widthspec, int heightspec)
	{
		measuredWidth = MeasureSpec.getSize(widthspec);
		measuredHeight = MeasureSpec.getSize(heightspec);
		setMeasuredDimension(widthspec, heightspec);
		super.onMeasure(widthspec, heightspec);
	}
	
	
	@Override
	protected void onSizeChanged(int w,int h,int oldW, int oldH)
	{
		// Redraws the stored index whenever the size changes, since the number of labels that fit
		// depends on the height.
		loadSideIndex(items);
		super.onSizeChanged(w, h, oldW, oldH);
	}
}
