/*
 * Shows one web page in a WebView and decides, link by link, whether the WebView loads it or
 * another app is started (dialer, mail, maps, store, video, SMS, browser). The inner URL client
 * keeps the last URL it saw, so a later about:blank can be resolved against it. The chrome client
 * grows database quota and, when geolocation is on, asks for location permissions, holding the
 * WebView's callback in two fields until a dialog or onRequestPermissionsResult answers it.
 * onCreate sets up the WebView, picks the start page and loads an ad. Page start and finish
 * callbacks drive the loading flag and the refresh item's progress bar.
 */
package com.mivorio.dev793883.app897880;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook67048 extends MivorioActivity {
    /**
     * Both permissions are always requested together with request code 1, and
     * onRequestPermissionsResult treats only code 1 as the reply to a geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    
    // Checks whether the parent activity can be reached
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists and every use checks
     * for null first.
     */
    MenuItem refreshMenuItem;
            
    WebView webView;
    int appId = -1;
    
    private int pageIndex = -1;
    
	// When true, links are handed off to external activities
	private boolean externalHandling = false;
	
	// True while a page is loading
	private boolean loading = false;
	
	// Turn this on to enable geolocation
	private boolean geolocationEnabled = false;
	
	// Turn this on to enable zoom controls
	private boolean zoomEnabled = true;
	
	/**
	 * These two fields carry a WebView geolocation request across the asynchronous permission
	 * flow; onRequestPermissionsResult answers the callback and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingOrigin = null;
	
	/**
	 * The lookup asks for a public WebView method with no parameters, so only such methods can be
	 * called this way; a missing method or a failed call is swallowed and the call does nothing.
	 */
	private void invokeWebViewMethod(String method) {
		// Look the method up by reflection and call it if present
		if(webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			}
			catch(NoSuchMethodException  ex) {
				
			}
			catch(IllegalAccessException ex) {
			}
			catch(InvocationTargetException ex) {
			}
		}
	}

	/**
	 * Swaps the refresh item's icon for an indeterminate ProgressBar; onPageFinished clears the
	 * action view again.
	 */
	protected final void showRefreshProgress() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
		}
	}
    
    @Override
	protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Facebook67048_activity_title);
    }
    
    /**
     * Return the type of activity - essential for analytics
    **/
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Website";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    
	@Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return reachabilityHelper.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * lastUrl holds the most recent URL that was loaded or handed to another app, so an
     * about:blank navigation can be traced back to what came before it.
     */
    private final class UrlWebViewClient extends WebViewClient{
    	String lastUrl = "";
    	/**
    	 * Check for some special URL like tel:--- and mailto:--- and open the proper activity accordingly.
    	 * Return true if the url was "handled" i.e. not opened in the web view.
    	 */
       	private boolean handleUrlLoading(WebView view, Uri uri) {
            // The checks run in a fixed order: external links, then fixed schemes, then the
            // externalHandling branch, then the asset and about:blank cases. Returning true means
            // the WebView must not load the URL.
            String scheme = uri.getScheme();  
            String uriStr = uri.toString();

            // Even a failed launch returns true, so an external link never opens inside the
            // WebView.
            if(UriHelper.isExternalLink(uri)) {
            	// This is an external URL - launch the appropriate activity
            	if(!LinkLauncher.openExternalLink(Facebook67048.this, uri)) {
             		// Failed - recover
             		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();	            		
            	}
             	
             	// If counts as "handled" - we never want it to actually load in the web view
             	lastUrl = uri.toString();
             	return true;
             }
             else if("tel".equals(scheme)) {
 				// The tel URI is turned into a dial URI before it is sanitized; ACTION_DIAL opens
 				// the dialer with the number filled in but does not place the call.
 				launchIntentOrToast(Intent.ACTION_DIAL, UriSanitizer.sanitize(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
 				return true;
             }
            else if((externalHandling == false)&&(
            	"sms".equals(scheme)||
            	"smsto".equals(scheme)
            	)) {
				// sms and smsto get here only while externalHandling is false; when it is true
				// they skip this branch and reach the generic external handling below. The scheme
				// itself is passed as createSmsIntent's second argument.
				openExternalUri(UriSanitizer.sanitize(uri, 5432), scheme);
				return true;
            }
            else if("mailto".equals(scheme)) {
  				// Like the tel, geo, market and vnd.youtube cases, this starts ACTION_VIEW with a
  				// scheme-specific failure message. The boolean result is ignored because the link
  				// counts as handled either way.
  				launchIntentOrToast(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_email_clients_configured);
  				return true;
            }
            else if("geo".equals(scheme)) {
   				launchIntentOrToast(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_app_found_to_open_map_location);
   				return true;
            }
            else if("market".equals(scheme)) {
   				launchIntentOrToast(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5432), R.string.no_app_found_to_open_market_link);
   				return true;
            }
            else if("vnd.youtube".equals(scheme)) {
   				launchIntentOrToast(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5383), R.string.no_app_found_to_open_url);
   				return true;
            }
        	
            // If we are external handling then always try to launch something
            if(externalHandling)
            {
            	// Both start as null so the fallback after the catch can tell how far the try got:
            	// replacementUri is set only if toExternalUri returned.
            	String uriPrepared = null;
            	Uri replacementUri = null;
            	try {
                	// In external mode, URIs the WebView can show still load in place; only the
                	// rest are sent outside.
                	if(UriHelper.isHandledByWebView(uri)) {
                		// Let the web view handle it
                		lastUrl = uriStr;
                		return false;
                	}
                	
                	replacementUri = UriSanitizer.toExternalUri(uri);
                	uriPrepared = replacementUri.toString();                	
                	// Now try to launch this...
                	try {
	                	// A missing handler is caught here, shows a toast and still returns true;
	                	// any other exception reaches the outer catch and the fallback messages.
	                	LinkLauncher.openInBrowser(view.getContext(), uriPrepared);
                	}
                	catch(ActivityNotFoundException anfE) {
	            		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();	            		                		
                	}
                   	lastUrl = uriPrepared;
                	return true;
            	}
            	catch(Exception uriE) {
            	}
            	
            	// If it didn't work show a message
            	if(UriHelper.isHandledByWebView(uri)) { 
            		String safeUri = UriHelper.formatDisplayUrl(UriHelper.getDisplayUrl(uri));
	            	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, safeUri), Toast.LENGTH_SHORT).show();	            		
            	}
            	else if(replacementUri != null) {
	            	// When a replacement URI was built, the message shows it and lastUrl records
	            	// the prepared string; the other two branches record the original URI at the
	            	// end.
	            	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(replacementUri)), Toast.LENGTH_SHORT).show();	 
	            	lastUrl = uriPrepared;
	            	return true;
            	}
            	else
            	{
	            	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();		            	
            	}
            	lastUrl = uriStr;
            	return true;
            }
             
        	// This asset address always loads in the WebView and, unlike normal pages, does not
        	// update lastUrl.
        	if("file:///android_asset/webkit/".equals(uriStr)) {
        		return false;
        	}
        	else if("about:blank".equalsIgnoreCase(uriStr)) {
        		// Check the previous URL to see what it was
        		boolean handled = false;
        		// Example: after a mailto: link, lastUrl holds the sanitized mailto URI. A
        		// following about:blank matches that scheme and re-runs handleUrlLoading on it,
        		// which launches the mail app again instead of showing a blank page.
        		Uri oldUri = Uri.parse(lastUrl);
        		if(oldUri != null) {
        			String oldScheme = oldUri.getScheme();
        			if("mivorio".equals(oldScheme)||
        	        		"tel".equals(oldScheme)||
        	        		"mailto".equals(oldScheme)||
        	        		"geo".equals(oldScheme)||
        	        		"market".equals(oldScheme)||
        	        		"vnd.youtube".equals(oldScheme)||
        	        		"sms".equals(oldScheme)||
        	        		"smsto".equals(oldScheme)) {
        				handled = true;
        			}
        		}
        		
        		if(handled) {
        			handleUrlLoading(view, oldUri);
        			return true;
        		}
        		
				// For any other previous URL, the blank page is replaced by reloading the previous
				// one.
				view.loadUrl(lastUrl);
				return true;
        	}
  
        	// Ordinary web pages take this path: the URL is recorded and the WebView loads it.
        	lastUrl = uriStr;
        	return false;
       }
        
        /**
         * lastUrl is set before the launch, so it is recorded even if the launch fails. Any
         * exception counts as failure, not just a missing activity. A failureMessageId of 0
         * suppresses the toast. Returns true only if startActivity returned normally.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int failureMessageId) {
        	// Save the url for later use
        	lastUrl = uri.toString();
        	
			try {
				startActivity(new Intent(action, uri));
				return true;
			}
			catch(Exception e) {
				if(failureMessageId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
        }
        
        /**
         * Works like launchIntentOrToast but builds the intent with createSmsIntent and always
         * shows the same failure message.
         */
        private boolean openExternalUri(Uri uri, String eventValue) {
        	// Save the url for later use
        	lastUrl = uri.toString();
        	
			try {
				startActivity(LinkLauncher.createSmsIntent(uri, eventValue));
				return true;
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();	
			}
			return false;
        }
        
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
        
        /**
         * Clears the loading flag and removes the progress bar. CookieSyncManager.sync writes the
         * cookies gathered during the load to storage.
         */
        public final void onPageFinished(android.webkit.WebView view, String url) {
    		Facebook67048.this.loading = false;
    		if(Facebook67048.this.refreshMenuItem != null) {
    			android.support.v4.view.MenuItemCompat.setActionView(Facebook67048.this.refreshMenuItem, null);
    		}       
    		
            CookieSyncManager.getInstance().sync();
        }
        
        /**
         * The flag is set before showing progress, so a menu created later during the load
         * (onCreateOptionsMenu checks loading) also shows the progress bar.
         */
        public final void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
    		Facebook67048.this.loading = true;
    		showRefreshProgress();
        }
        
        public final void onLoadResource(android.webkit.WebView view, String url) {
        }
        
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is blocked and stored as lastUrl.
        	if((url == null)||url.equals("")) {
        		lastUrl = url;
        		return true;
        	}
   		    
  		    return handleUrlLoading(view, Uri.parse(url));
        }
      // API 24's overload of the above call to override all urls
      
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// From API 24 the WebView calls this overload with a request object; it shares
			// handleUrlLoading with the string overload, so both API levels route links the same
			// way.
			return handleUrlLoading(webView, request.getUrl());
		}
		
		@Override 
    	public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, java.lang.String url)
    	{
    		return super.shouldInterceptRequest(view, url);
    	}
    }

    private final class ChromeWebClient extends WebChromeClient {

    	@Override
    	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Increase the quota to double the estimated size
    		long maxQuota = (estimatedSize * 2) ;
    		quotaUpdater.updateQuota(maxQuota);
    	}
    	
    	@Override 
    	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
           	// There are three outcomes: geolocation off means deny; both permissions granted means
           	// allow at once; otherwise the answer waits for the user. The third invoke argument is
           	// false, so the WebView does not remember the decision.
           	if(geolocationEnabled) {
           		if((android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67048.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)&&
               			(android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67048.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
    	           	// Geolocation is allowed - check if we should retain permission
    	           	callback.invoke(origin, true, false);
           		}
	           	else {
	           		// If we don't have access - we have to ask the user...
	           		pendingGeoCallback = callback;
	           		pendingOrigin = origin;
	           		// If the system needs no rationale for either permission, the request goes out
	           		// at once; otherwise a dialog explains first. Either way the pending fields
	           		// are set first, because the answer arrives later in another callback.
	           		if((!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67048.this, "android.permission.ACCESS_FINE_LOCATION"))&&(
        (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67048.this, "android.permission.ACCESS_COARSE_LOCATION")))) {
	           			// We haven't told the user why yet - go ahead and do this
	    		    	ActivityCompat.requestPermissions(Facebook67048.this, LOCATION_PERMISSIONS, 1);
              	}
		    	else {
			        // Display UI and wait for user interaction
			        String message = getString(R.string.location_permission_request);
			        DialogInterface.OnClickListener onClickListener =
			            new DialogInterface.OnClickListener() {
			
			            // OK sends the permission request, whose answer arrives in
			            // onRequestPermissionsResult; Cancel denies the origin at once.
			            final public void onClick(DialogInterface dialog, int choice) {
			                switch (choice) {
			                    case DialogInterface.BUTTON_NEGATIVE:
			                        pendingGeoCallback.invoke(pendingOrigin, false, false);
			                        return;
			
			                    case DialogInterface.BUTTON_POSITIVE:
			    			    	ActivityCompat.requestPermissions(Facebook67048.this, LOCATION_PERMISSIONS, 1);
			                        return;
			                }
			            }
			        };
			
	            	new android.support.v7.app.AlertDialog.Builder(Facebook67048.this)
	                 .setMessage(message)
	                 .setPositiveButton(android.R.string.ok, onClickListener)
	                 .setNegativeButton(android.R.string.cancel, onClickListener)
	                 .setOnCancelListener(
	                     new DialogInterface.OnCancelListener() {
			                 // Dismissing the dialog without pressing a button denies access, the
			                 // same as Cancel.
			                 public void onCancel(DialogInterface dialog) {
			                     pendingGeoCallback.invoke(pendingOrigin, false, false);
			                 }
			             }
	                 ).create().show();
		    	}
	           	}
           	}
           	else {
           		// Geolocation is off...deny access
           		callback.invoke(origin, false, false);
           	}
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is captured here. If a page started loading before the menu existed,
        // progress is shown now so the item matches the loading flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
       	this.refreshMenuItem = menu.findItem(R.id.refresh);
       	if(this.loading) {
       		showRefreshProgress();
       	}       	        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
       // Reloading fires onPageStarted, which shows the progress bar until onPageFinished clears
       // it.
       case R.id.refresh:
    	   if(this.webView != null) {
    		   this.webView.reload();
    	   }       	
           return true;
       default:
           return super.onOptionsItemSelected(item);
       }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // appId of -1 means not yet resolved, so the lookup runs once per instance.
        if(appId == -1)
        	appId = AppTheme.defaultId(this);
        
    	setToolbarTitle(R.string.Facebook67048_activity_title);
        // The instance must exist before the getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
    	
        this.webView = findViewById(R.id.webView1);
         
        // The chrome client handles quota and geolocation prompts; geolocation also needs the
        // setting below, which is set only when the flag is on.
        this.webView.setWebChromeClient(new ChromeWebClient());  
        
        if(this.geolocationEnabled) { 
    	    this.webView.getSettings().setGeolocationEnabled(true);
        }
        // Set the client to handle the opening of url's internally
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// From Lollipop on, compatibility mode lets a secure page load some insecure content,
        	// and this WebView accepts third-party cookies.
        	this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
        	// Enable plugins
        	this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }	
        
        // zoomEnabled drives every zoom setting here. The on-screen zoom buttons stay hidden while
        // pinch zoom follows the flag, and overview mode and the wide viewport also follow it.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
      
    	// Setup a listener to handle downloading content
    	this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Try to open the content with a matching activity; if none is found
				// the URL is handed off to be opened elsewhere.
				Intent open = new Intent(Intent.ACTION_VIEW);
				// The download URL and its MIME type are offered to any activity that can view
				// them; if none can, the URL goes to LinkLauncher.openInBrowser.
				open.setDataAndType(Uri.parse(url), mimetype);
			    try {
		            startActivity(open);
		        } catch(ActivityNotFoundException e) {
		        	LinkLauncher.openInBrowser(webView.getContext(), url);
		        }
			}
    	});
    	
      // See if we were passed a page in the intent
      String pageToDisplay = "";
      // Start page precedence: a non-empty NAVIGATION_PAGE extra wins, then saved WebView state,
      // then the URL from the string resource.
      if(this.getIntent() != null)
		  pageToDisplay = this.getIntent().getStringExtra("com.mivorio.dev793883.app897880.NAVIGATION_PAGE");

      if((pageToDisplay == null)||pageToDisplay.equals(""))
      {
    	   if(savedInstanceState != null) {
    		   // Restoring the saved state stands in for loadUrl, so the page and back history
    		   // survive recreation; it pairs with saveState in onSaveInstanceState.
    		   webView.restoreState(savedInstanceState);
    	   }
    	   else {
	           //  If we weren't passed a page to load then the URL is specified in strings.xml
    		   this.webView.loadUrl(getString(R.string.Facebook67048_webview_content));
    	   }
      }
      else
      {
    	  // Need to add the prefix to the page
    	  String pageUrl = "file:///android_asset/Facebook67048" + pageToDisplay;
    	  // The extra is appended straight to the asset prefix with no separator added, so it must
    	  // begin with its own slash, e.g. /index.html.
    	  this.webView.loadUrl(pageUrl);
      }
      
      // Add an ad to the content layout
      AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
          
		// Loads the content ad into the same layout as onCreate once the delayed load fires.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// WebView.onPause is reached by name through reflection. Cookie syncing stops while
		// paused, and onResume restarts both.
		invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saves the WebView's content and its navigation history
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first; default handling runs only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; any other result goes to the
		// superclass.
		if((requestCode == 1)&&(pendingGeoCallback != null)&&(pendingOrigin != null)) {
			// See if we got permission
			boolean allGood = false;
			// An empty result array counts as denied, and one denied permission out of the two
			// denies the whole request.
			if(grantResults.length > 0) {
				allGood = true;
				for(int grantResult : grantResults) { 
					if(grantResult != PackageManager.PERMISSION_GRANTED) {
						allGood = false;
						break;
					}
				}
			}
			
			pendingGeoCallback.invoke(pendingOrigin, allGood, false);
			// Clearing both fields means a later code-1 result with no prompt waiting falls
			// through to the superclass.
			pendingGeoCallback = null;
			pendingOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
