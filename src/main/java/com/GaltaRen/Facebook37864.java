/*
 * An activity that hosts a WebView showing bundled or remote pages, with an action-bar refresh
 * item that turns into a spinner while a page loads. onCreate configures the WebView and picks the
 * first page from an intent extra, then saved state, then a string resource. The inner PageClient
 * decides which links leave the app and sets the shared loading and pageLoaded flags that drive
 * showProgress and hideProgress. ChromeClient shows JavaScript alerts as dialogs and mirrors load
 * progress in the window. Lifecycle callbacks pause and resume the WebView, cookie syncing and
 * ActivityTracker together.
 */
package com.GaltaRen;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Facebook37864 extends SherlockActivity
{

	WebView webView;

	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	int themeStyle = -1;
	private MenuItem refreshItem;
	private int pendingIndex = -1;
	
	boolean pageLoaded = false;
	boolean loading = false;

	boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;
		
	/**
	 * Calls a no-argument WebView method by name through reflection, so onPause and onResume are
	 * reached without a compile-time reference; if the method is absent or throws, the call is
	 * quietly skipped.
	 */
	private void invokeWebViewMethod(String methodName) 
	{
		if (webView == null) return;
		try 
		{
			WebView.class.getMethod(methodName).invoke(webView);
		} 
		catch (NoSuchMethodException  e) {}
		catch (IllegalAccessException  e) {}
		catch (InvocationTargetException  e) {}
	}

	/**
	 * refreshItem exists only after onCreateOptionsMenu has run, so page events fired before then
	 * change nothing here; onCreateOptionsMenu catches up by checking the loading flag.
	 */
	protected final void showProgress() 
	{
		if (refreshItem != null) refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}
			
	protected final void hideProgress() 
	{
		if (refreshItem != null) refreshItem.setActionView(null);
	}

	@Override 
    public void onBackPressed()
	{
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook37864);

		// themeStyle stays -1 until first needed, so the theme is fetched from ActionBarHelper
		// once per activity instance.
		if (themeStyle == -1) themeStyle = ActionBarHelper.getThemeStyle(this);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) 
		{
			ActionBarHelper.setupActionBar(actionBar, false, actionBarHelper.getIcon(this, "list"));
			ActionBarHelper.applyTheme(actionBar, themeStyle);
		}

		// The sync manager must exist before onResume and onPause call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, e.g. package com.GaltaRen gives
		// /data/data/com.GaltaRen/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
	// Plugin state is set only on API levels above ECLAIR_MR1 (level 7).
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
	{
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
		// One flag drives all four zoom and viewport settings, so turning zoomEnabled off also
		// turns off the wide viewport and overview layout.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadHandler(this));

		String loadPage = "";
		Intent launcherIntent = getIntent();
		if (launcherIntent != null) loadPage = launcherIntent.getStringExtra("com.GaltaRen.NAVIGATION_PAGE");
		if (loadPage != null && !loadPage.equals("")) webView.loadUrl("file:///android_asset/Facebook37864" + loadPage);
		else if (savedInstanceState != null) webView.restoreState(savedInstanceState);
		else webView.loadUrl(getString(R.string.Facebook37864_webview_content));

		ActivityTracker.setupAdLayout(this, (LinearLayout)findViewById(R.id.contentLayout), AdPosition.NONE);	
		ActivityHelper.initialize(this);

	 }

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id) 
		{
			// Dialog id 0 is the theme picker; any other id goes to the default handling.
			case 0: dialog = DialogFactory.createThemePicker(this); break;
			default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		ActionBarHelper.inflateCommonMenu(inflater, menu);		

		// The refresh item is kept so page events can swap its action view; if a load is already
		// running when the menu is built, the spinner is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) showProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) 
	{ 		
		boolean handled = false;
	
		// Back steps through WebView history first and only leaves the activity when there is
		// nothing to go back to.
		if (keycode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
		{
			webView.goBack();
			handled = true; 
		}
		else handled = super.onKeyDown(keycode, event);

		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
            // Refresh is always reported as handled; for other items the result comes from
            // ActionBarHelper or the superclass.
            boolean handled = true;
	
		switch (item.getItemId())
		{
			case R.id.refresh: if (webView != null) webView.reload(); break;

			default: 
			{
				if (ActionBarHelper.handleMenuItem(this, item)) handled = true;
				else handled = super.onOptionsItemSelected(item);
			}
		}

            return handled;
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.pauseSession();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// The WebView and cookie syncing are paused after super.onPause and resumed after
		// super.onResume, in mirrored order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		ActivityTracker.onActivityResumed(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// This saved WebView state is what onCreate restores when no navigation extra is present.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		ActivityTracker.onActivityStarted(this);
		// The theme is applied again on every start, not only in onCreate.
		ActionBarHelper.applyTheme(getSupportActionBar(), themeStyle);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		ActivityTracker.stopSession();
	}

	private class PageClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// A URL without a host is left to the WebView. Maps hosts open in the Maps app when it
			// is installed, market links go to an external viewer, and any other host either opens
			// externally through ActivityHelper or, for http, https and file URLs, loads in this
			// same WebView.
			Uri uri = Uri.parse(url);
			boolean handled = false;
			String host = uri.getHost();
			
			if (host != null)
			{
				host = host.toLowerCase();
				
				if (host.equals("maps.google.com") || host.equals("www.maps.google.com")) 
				{
					try 
					{
						PackageManager pm = getPackageManager();
						// Looking up a missing Maps package throws, which lands in the catch with
						// handled still false, so the WebView loads the link itself.
						PackageInfo pi = pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
						handled = true;
					}
					catch (Exception e) 
					{
						// Google Maps not installed
					}
				}
				else if (host.equals("market.android.com"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					handled = true;
				}
				else if (!ActivityHelper.openExternalHost(Facebook37864.this, host)) 
				{
					if ((url != null) && ((url.startsWith("https://") || url.startsWith("http://") || url.startsWith("file://")))) 
					{
						view.loadUrl(url);
						handled = true;
					}
				}
			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) 
		{
			// loading is shared with onCreateOptionsMenu, which uses it to restore the spinner
			// when the menu is rebuilt mid-load.
			loading = true;
			showProgress();
		}

		@Override 
		public void onPageFinished(WebView view, String url)
		{
			pageLoaded = true;
			loading = false;
			hideProgress();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			// The fallback page replaces a failed load only while no page has finished in this
			// activity; errors after a successful page are not replaced.
			if (!pageLoaded)
			{
				// Try to load our own error page
				String html = "<html><body style=\"background-color:black; background-image:none; color:white;\"><h1>" + getString(R.string.loading_error) + "</h1>";
				html += getString(R.string.loading_error_desc1) + " (" + description + ")<br/><br/>";
				html += getString(R.string.loading_error_desc2) + "<br/><br/>";
				view.loadData(html, "text/html", null);
			}			
		}
	}
	
    private class ChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
        {
            // The alert is shown as a non-cancelable dialog, and the result is confirmed at once,
            // so the script continues without waiting for the OK button.
            Builder builder = new AlertDialog.Builder(Facebook37864.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            result.confirm();
            return true;
        }

        @Override
		public void onGeolocationPermissionsShowPrompt(String origin, Callback callback) 
		{
			// Every origin gets the same answer from geolocationEnabled, and the false argument
			// means the choice is not remembered.
			callback.invoke(origin, geolocationEnabled, false);
		}
       
        @Override
    	public void onProgressChanged(WebView webView, int progress) 
        {
            // progress arrives as 0 to 100 and is scaled to the window bar's 0 to 10000 range,
            // e.g. 45 becomes 4500; at 100 the refresh spinner is also hidden.
            setSupportProgress(Window.PROGRESS_START);
	    setSupportProgress(progress * 100);
	    if (progress >= 100) hideProgress();
    	}        
    }
}
