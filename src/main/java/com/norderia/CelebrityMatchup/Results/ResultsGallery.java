/*
 * A Gallery that draws every child except the selected one at half opacity and reports the
 * selected position to a listener. Both happen in getChildStaticTransformation, which the
 * framework calls as children are drawn. The listener can therefore be called many times for one
 * selection, not only when it changes.
 */
package com.norderia.CelebrityMatchup.Results;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class ResultsGallery extends Gallery
{
    private OnGallerySelectionChangedListener mListener = null;
        
    public ResultsGallery(Context context) 
    {
        super(context);
    }

    public ResultsGallery(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public ResultsGallery(Context context, AttributeSet attrs, int defStyle)
    { 
        super(context, attrs, defStyle); 
    }    

    public void setOnGallerySelectionChangedListener(OnGallerySelectionChangedListener l) 
    {
        mListener = l;
    }
    
    public int getCurrentSelection()
    {
        return getSelectedItemPosition();
    }
    
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) 
    {
        t.clear();
        
        // clear resets the alpha to full for the selected child, and returning true makes the
        // transformation apply to every child.
        if (child == getSelectedView()) 
        {
        	if ( mListener!=null ) mListener.onGallerySelectionChanged(getSelectedItemPosition()); 
        }
        else
        {
            t.setAlpha(0.5f);
        }

        return true;
    }
}
