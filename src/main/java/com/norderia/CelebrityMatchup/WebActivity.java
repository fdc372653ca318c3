/*
 * Opens a fixed promotional page in a WebView with JavaScript on and covers the load with a
 * cancellable "Loading..." progress dialog managed by dialog id. The dialog is dismissed when the
 * page finishes, when loading fails, and when the activity pauses. On a failure, the error
 * description is first shown through Constants.Error. Cancelling the dialog closes the activity.
 */
package com.norderia.CelebrityMatchup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity implements DialogInterface.OnCancelListener
{

	//Dialog id
	private static final int LoadDialogId = 1;
	
	//Private static vars
	private static final String URL = "http://m.promo-site.example";
	
	//Private vars
	private WebView mWebView;
	
	//Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //Show view
        setContentView(R.layout.web);
        
        //Set web view
        mWebView = (WebView)findViewById(R.id.WebViewResults);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient()
			{

				@Override
                public void onPageFinished(WebView view, String url)
				{
					try
					{
						// The catch swallows what dismissDialog throws, such as when no dialog
						// with this id has been shown.
						dismissDialog(LoadDialogId);
					}
					catch (Exception e)
					{
					}
				}

				@Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					dismissDialog(LoadDialogId);

					Constants.Error(WebActivity.this, description);
					
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
		mWebView.loadUrl(URL);
		
		//Show progress bar
		showDialog(LoadDialogId);
		
    }

    @Override
    protected void onPause()
    {
        dismissDialog(LoadDialogId);
        
    	super.onPause();
    }

    @Override
	protected Dialog onCreateDialog(int id)
    {
		// The id is not checked, so every request gets the same progress dialog; this class only
		// ever asks for LoadDialogId.
		ProgressDialog dialog = new ProgressDialog(this);
		
    	dialog.setMessage("Loading...");
    	dialog.setIndeterminate(true);
    	dialog.setCancelable(true);
    	dialog.setOnCancelListener(this);
    	return dialog;
    }

	public void onCancel(DialogInterface dialog)
	{
		// Pressing Back on the progress dialog leaves the activity instead of showing the page
		// half loaded.
		finish();
	}
    
}
