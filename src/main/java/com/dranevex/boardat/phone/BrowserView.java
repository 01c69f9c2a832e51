package com.dranevex.boardat.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranevex.boardat.dialog.AlertDialog;
import com.dranevex.boardat.dialog.ConfirmDialog;
import com.dranevex.boardat.dialog.DialogListener;
import com.dranevex.boardat.dialog.IDialogResultListener;
import com.dranevex.boardat.dialog.PromptDialog;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.json.JsonUtils;

/**
 * Wrapper class of WebView,to use java script and html page
 */
@SuppressLint("SetJavaScriptEnabled") public class BrowserView extends WebView
{
	/**
	 * Pages are bundled assets loaded from the app's asset folder.
	 */
	public static final String PAGE_LOGIN = "file:///android_asset/html/page/login.html";
	public static final String PAGE_REGISTER = "file:///android_asset/html/page/register.html";
	public static final String PAGE_MAIN = "file:///android_asset/html/page/main.html";
	public static final String PAGE_ACTIVATE = "file:///android_asset/html/page/activate.html";
	public static final String PAGE_DETAIL = "file:///android_asset/html/page/detail.html";
	public static final String PAGE_BOARD = "file:///android_asset/html/page/board.html";
	public static final String PAGE_FILE = "file:///android_asset/html/page/file.html";
	public static final String PAGE_DATA = "file:///android_asset/html/page/data.html";
	public static final String PAGE_TAG = "file:///android_asset/html/page/tag.html";
	public static final String PAGE_SEARCH = "file:///android_asset/html/page/search.html";
	public static final String PAGE_ADDTAG = "file:///android_asset/html/page/addtag.html";
	public static final String PAGE_BIND = "file:///android_asset/html/page/bind.html";
	public static final String PAGE_BOARD_SETTING = "file:///android_asset/html/page/board_setting.html";
	public static final String PAGE_SETTING = "file:///android_asset/html/page/setting.html";
	/**
	 * Not a URL but a marker value.
	 */
	public static final String PAGE_BACK = "back";
	public static final String PAGE_TRANSMIT = "file:///android_asset/html/page/transmit.html";
	public static final String PAGE_BLUETOOTH = "file:///android_asset/html/page/bluetooth.html";
	public static final String PAGE_RESET_PASSWORD = "file:///android_asset/html/page/resetpwd.html";
	public static final String PAGE_CHANGE_PASSWORD = "file:///android_asset/html/page/changepwd.html";
	public static final String PAGE_ADDTOGROUP = "file:///android_asset/html/page/addtogroup.html";

	/**
	 * The view starts invisible and fills its parent; the caller decides when to show it. The page
	 * is loaded before the view is attached to father.
	 */
	public BrowserView(Context context, String url, ViewGroup father, IResponseMessageDispatcher dispatcher)
	{
		super(context);

		this.context = context;
		this.urlToShown = url;
		this.dispatcher = dispatcher;

		setVisibility(View.INVISIBLE);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		WebSettings ws = this.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setAppCacheEnabled(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Exposes this object to page scripts as "native"; only methods marked
		// @JavascriptInterface are callable from the page.
		this.addJavascriptInterface(this, "native");

		this.setWebViewClient(new WebViewClient()
		{
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true cancels every navigation the page starts, so the view stays on
				// urlToShown.
				return true;
			}

			@Override public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// JsLoad, JsResponse and JsBroadcast check this flag and drop their call, without
				// queuing it, until it is set.
				BrowserView.this.finished = true;
			}

			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		this.setWebChromeClient(new WebChromeClient()
		{
			@Override public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				return super.onConsoleMessage(consoleMessage);
			}
		});

		this.loadUrl(this.urlToShown);
		father.addView(this);
	}

	/**
	 * display Prompt dialog requested from js
	 *
	 * @param title       is the dialog's title
	 * @param text        is the dialog's text
	 * @param textDefault is default value filled in edit box
	 * @param btnNames    is array of buttons's name
	 * @param callback    is the name of call-back function defined in js,to which the dialog's result will be passed, can be null
	 */
	@JavascriptInterface public void prompt(String title, String text, String textDefault, String btnNames[], final String callback)
	{
		// Script-called methods run off the UI thread; results are posted back so loadUrl runs on
		// the view's thread.
		PromptDialog dlg = new PromptDialog(context, title, text, textDefault, btnNames, new DialogListener()
		{
			@Override public void onInput(final String result)
			{
				// A null or blank callback means the result is discarded.
				if(callback != null && !callback.trim().isEmpty())
				{
					BrowserView.this.post(new Runnable()
					{
						@Override public void run()
						{
							if(result != null)
							{
								// Backslashes are doubled first so the backslashes added for
								// quotes and line breaks are not doubled again. Example: a\b'c
								// becomes a\\b\'c, which the single-quoted JS literal reads back
								// as a\b'c.
								String resultTemp = result.replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\x25");
								BrowserView.this.loadUrl("javascript:" + callback + "('" + resultTemp + "');");
							}
							else
								BrowserView.this.loadUrl("javascript:" + callback + "(null);");
						}
					});
				}
			}
		});
		dlg.show();
	}

	/**
	 * display Confirm dialog requested from js
	 *
	 * @param title    is the dialog's title
	 * @param text     is the dialog's text
	 * @param btnNames is array of buttons's name
	 * @param callback is the name of call-back function defined in js,to which the dialog's result will be passed, can be null
	 */
	@JavascriptInterface public void confirm(String title, String text, String btnNames[], final String callback)
	{
		ConfirmDialog dlg = new ConfirmDialog(context, title, text, btnNames, new DialogListener()
		{
			@Override public void onResult(final boolean result)
			{
				if(callback != null && !callback.trim().isEmpty())
				{
					BrowserView.this.post(new Runnable()
					{
						@Override public void run()
						{
							// The boolean is appended as the JS literal true or false.
							BrowserView.this.loadUrl("javascript:" + callback + "(" + result + ");");
						}
					});
				}
			}
		});
		dlg.show();
	}

	/**
	 * display Alert dialog requested from js
	 *
	 * @param title    is the dialog's title
	 * @param text     is the dialog's text
	 * @param btnNames is array of buttons's name
	 * @param callback is the name of call-back function defined in js, called when the dialog is closed, can be null
	 */
	@JavascriptInterface public void alert(String title, String text, String btnNames[], final String callback)
	{
		AlertDialog dlg = new AlertDialog(context, title, text, btnNames, new IDialogResultListener()
		{
			@Override public void onAlertDialogClose()
			{
				if(callback != null && !callback.trim().isEmpty())
				{
					BrowserView.this.post(new Runnable()
					{
						@Override public void run()
						{
							BrowserView.this.loadUrl("javascript:" + callback + "();");
						}
					});
				}
			}
		});
		dlg.show();
	}

	/**
	 * register response message receiver to message manager, so message dispatch can dispatch messages to current page
	 *
	 * @param messageName is the name of message
	 */
	@JavascriptInterface public void JsRegisterResponseReceiver(String messageName)
	{
		// Registration is keyed by this page's URL; without a dispatcher it does nothing.
		if(dispatcher != null)
			dispatcher.registerResponseReceiverPage(messageName, this.urlToShown);
	}

	/**
	 * unregister response message receiver from message manager
	 *
	 * @param messageName is the name of message
	 */
	@JavascriptInterface public void JsUnregisterResponseReceiver(String messageName)
	{
		if(dispatcher != null)
			dispatcher.unregisterResponseReceiverPage(messageName, this.urlToShown);
	}

	/**
	 * add request message content to UIRequest queue which is waiting for process
	 *
	 * @param request is message request content
	 */
	@JavascriptInterface public void JsRequest(String request)
	{
		// from is this page's URL and to is null. The enqueue() result is ignored, so an unparseable
		// request is dropped without notice.
		MessageQueue.getInstance().enqueue(request, this.urlToShown, null);
	}

	/**
	 * display soft input by Android method <code>InputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED)</code>
	 */
	@JavascriptInterface public void ShowSoftInput()
	{
		this.post(new Runnable()
		{
			@Override public void run()
			{
				// Focus is requested first; the soft keyboard opens for a focused view.
				BrowserView.this.requestFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(BrowserView.this, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	/**
	 * hide soft input by Android method <code>imm.hideSoftInputFromWindow(BrowserView.this.getWindowToken(), 0)</code>
	 */
	@JavascriptInterface public void HideSoftInput()
	{
		this.post(new Runnable()
		{
			@Override public void run()
			{
				BrowserView.this.clearFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(BrowserView.this.getWindowToken(), 0);
			}
		});
	}

	/**
	 * get the object of current logged in user
	 *
	 * @return JSON string of current logged in user information
	 */
	@JavascriptInterface public String GetCurrentUser()
	{
		// Reads the current user under UserSession's lock.
		return JsonUtils.toJson(UserSession.getCurrentUser());
	}

	/**
	 * call js function JsLoad() defined in page, only after page is finished loading
	 *
	 * @param params is parameters to init page, can be null
	 */
	public void JsLoad(String params)
	{
		// Calls before onPageFinished are dropped, not retried.
		if(!this.finished)
			return;

		if(params != null)
		{
			// Same escaping as in prompt(), so the text survives inside a single-quoted JS string.
			String paramsTemp = params.replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\x25");
			this.loadUrl("javascript:JsLoad('" + paramsTemp + "');");
		}
		else
			this.loadUrl("javascript:JsLoad(null);");
	}

	/**
	 * call js function JsResponse() defined in html page to pass the response content to the page
	 *
	 * @param response is the response content of message
	 */
	public void JsResponse(String response)
	{
		if(!this.finished)
			return;

		if(response != null)
		{
			String responseTemp = response.replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\x25");
			this.loadUrl("javascript:JsResponse('" + responseTemp + "');");
		}
		else
			this.loadUrl("javascript:JsResponse(null);");
	}

	/**
	 * call js function JsBroadcast() defined in page to pass the broadcast content to the page
	 *
	 * @param message is the broadcast message content
	 */
	public void JsBroadcast(String message)
	{
		if(!this.finished)
			return;

		if(message != null)
		{
			String messageTemp = message.replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("%", "\\x25");
			this.loadUrl("javascript:JsBroadcast('" + messageTemp + "');");
		}
		else
			this.loadUrl("javascript:JsBroadcast(null);");
	}

	/**
	 * get url string relative to the html page shown in this browser view
	 *
	 * @return the url string relative to current html page
	 */
	public String getUrlToShown()
	{
		return this.urlToShown;
	}

	/**
	 * get is html page loading finished
	 *
	 * @return true for loading finished, and false for loading not finished
	 */
	public boolean isFinished()
	{
		return this.finished;
	}

	private Context context = null;
	private IResponseMessageDispatcher dispatcher = null;
	private String urlToShown = "";
	private boolean finished = false;
}
