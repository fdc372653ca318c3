/*
 * A callback that receives the gallery position each time ResultsGallery draws its selected child.
 */
package com.norderia.CelebrityMatchup.Results;

public interface OnGallerySelectionChangedListener 
{
    public void onGallerySelectionChanged(int position);
}
