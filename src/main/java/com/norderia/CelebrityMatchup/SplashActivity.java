/*
 * Shows a fullscreen splash screen with no title bar. A tap anywhere on the layout opens
 * WebActivity and closes the splash, while the continue image only closes it. The continue image
 * is resized from the known screen size.
 */
package com.norderia.CelebrityMatchup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SplashActivity extends Activity implements OnClickListener
{

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //Remove title and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // Both window changes come before setContentView, which Android requires for
        // requestWindowFeature.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //Set content view
        setContentView(R.layout.splash);
    	findViewById(R.id.LayoutSplash).setOnClickListener(this);
        new ImageButtonHandler(this, this, R.id.ImageContinue, R.drawable.splash_btn_cont_reg, R.drawable.splash_btn_cont_over);

        //Adjust continue button
        if (Constants.ScreenWidth > 0)
        {
        	View v = findViewById(R.id.ImageContinue);
        	// The cast assumes the continue image sits inside a FrameLayout.
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();

        	// Width is the screen width divided by 3.2, and height keeps a 146:53 ratio. A 480 px
        	// wide screen gives 150 by 54 with a 16 px left margin; an 800 px tall screen gives a
        	// 26 px bottom margin.
        	params.width = (int)(Constants.ScreenWidth / 3.2);
        	params.height = params.width * 53 / 146;
        	params.leftMargin = Constants.ScreenWidth / 30; 
        	params.bottomMargin = Constants.ScreenHeight / 30;

    		v.setLayoutParams(params);
        }
    	
    }
    
    public void onClick(View v)
    {
    	switch (v.getId())
    	{
    		case R.id.LayoutSplash:
    			{
			    	//Start the web activity
			    	Intent i = new Intent(Intent.ACTION_VIEW);
			    	i.setClassName(this, WebActivity.class.getName());
			    	startActivity(i);
	    	
			    	//Finish activity
			    	finish();
    			}
			    break;

    		case R.id.ImageContinue:
    			{
    				finish();
    			}
    			break;

    	}
    }
    
}
