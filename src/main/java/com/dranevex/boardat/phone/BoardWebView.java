/*
 * Shows one HTML page inside a WebView that adds itself to a parent view and exposes itself to the
 * page's scripts as the object "native". The constructor calls loadInitialUrl. A web address gets
 * country, language and user query values, is checked with a HEAD request on a worker thread, and
 * then either it or the error page is loaded on the UI thread. loadPayload reloads a web page
 * through about:blank, so that onPageFinished can load the real page again and then hand
 * pendingData to the page's JsLoad. Native results reach the page as javascript: URLs built with
 * escapeJsString.
 */
package com.dranevex.boardat.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranevex.boardat.dialog.ConfirmDialog;
import com.dranevex.boardat.dialog.DialogListener;
import com.dranevex.boardat.dialog.ListDialog;
import com.dranevex.boardat.dialog.LoadingDialog;
import com.dranevex.boardat.dialog.MessageDialog;
import com.dranevex.boardat.dialog.PromptDialog;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.boardat.setting.AppSettingUtil;
import com.dranevex.message.boardat.user.UserInfo;
import com.dranevex.message.json.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class BoardWebView extends WebView implements PageView {
	private Context context = null;
	/**
	 * Base address of the page, without a query; it also names this page when receivers are
	 * registered and requests are queued.
	 */
	private String url = "";
	/**
	 * False from each page start until a page other than an about: page finishes; isLoaded reports
	 * it.
	 */
	private boolean pageLoaded = false;
	/**
	 * While true, every time the real page finishes at full progress, JsLoad is called with
	 * pendingData.
	 */
	private boolean loadPending = false;
	private String pendingData = null;
	private ResponseReceiver responseListener = null;
	/**
	 * Only one loading dialog is referenced at a time; showLoading dismisses any earlier one
	 * before making a new one.
	 */
	private LoadingDialog loadingDialog = null;

	public static String shopUrl;
	public static String levelUpUrl;

	/**
	 * Both static addresses stay null until this runs; it appends fixed page paths to baseUrl.
	 */
	public static void setUrl(String baseUrl) {
    shopUrl = baseUrl + "/app/page/2.0/shop.html";
    levelUpUrl = baseUrl + "/app/page/2.0/levelup.html";
  }

	public BoardWebView(
			Context context,
			String url,
			ViewGroup parent,
			ResponseReceiver receiver,
			boolean loadPending,
			String pendingData) {
		super(context);

		this.context = context;

		this.url = url;
		this.responseListener = receiver;
		this.loadPending = loadPending;
		this.pendingData = pendingData;

		// The view stays hidden until slideIn makes it visible.
		setVisibility(View.INVISIBLE);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);

		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setAppCacheEnabled(true);

		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Page scripts reach every @JavascriptInterface method of this object as native.name(...).
		// Those calls arrive off the UI thread, which is why the callbacks below post their work.
		addJavascriptInterface(this, "native");

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			  // Returning true means navigations that the page starts itself are not followed;
			  // only loads issued from this class change the page.
			  return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				pageLoaded = false;
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);

				hideLoading();

				// An about: page here is the blank page loaded by loadPayload. Posting
				// loadInitialUrl then fetches the real page again, so the pending data lands on a
				// fresh copy.
				if (url.startsWith("about")) {
					post(new Runnable() {
						public void run() {
							loadInitialUrl();
						}
					});
				}
				else {
					pageLoaded = true;

					// JsLoad is called only when progress reports the load as complete.
					if (getProgress() == 100 && loadPending) {
						callJsLoad(pendingData);
					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Confirming the dialog cancels the request; this handler never lets the load
				// proceed.
				DialogListener listener = new DialogListener() {
					@Override
					public void onConfirm() {
						super.onConfirm();

						handler.cancel();
					}
				};

				MessageDialog dialog = new MessageDialog(
						getContext(),
						"continue",
						"cancel",
						null,
						listener
						);
				// Only its button closes it, so the handler is always answered.
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// A timeout shows the bundled timeout page, and any other load error shows the
				// bundled error page, both in the set language.
				if (errorCode == ERROR_TIMEOUT) {
				  loadTimeoutPage();
        } else {
				  loadErrorPage();
        }
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return super.onConsoleMessage(cm);
			}
		});

		parent.addView(this);

		loadInitialUrl();
	}

	/**
	 * Blocks for up to 10 seconds to connect and another 10 to read, so it must run off the UI
	 * thread, as it does in loadInitialUrl. Any response code below 400, redirects included,
	 * counts as reachable; any exception gives false.
	 */
	private boolean isUrlReachable(final String reqUrl) {
  	boolean loadable = false;
  	HttpURLConnection url_conn = null;
  	try {
  		URL url = new URL(reqUrl);
  		url_conn = (HttpURLConnection) url.openConnection();
  	  url_conn.setRequestMethod("HEAD");
  	  url_conn.setConnectTimeout(10 * 1000);
  	  url_conn.setReadTimeout(10 * 1000);
  	  if (url_conn.getResponseCode() < 400) {
  	  	loadable = true;
  	  }
  	}
  	catch (MalformedURLException e) {
  	  e.printStackTrace();
    }
  	catch (ProtocolException e) {
  	  e.printStackTrace();
  	}
    catch (SocketTimeoutException e) {
  	  e.printStackTrace();
    }
  	catch (IOException e) {
  		e.printStackTrace();
  	}
  	finally {
  		if (url_conn != null) {
  			url_conn.disconnect();
  		}
  	}

  	return loadable;
	}

	/**
	 * Only http(s) addresses get the country and user query and the reachability check; other
	 * addresses load at once with just the language. With no country, language en and user 42 at
	 * level 3, the query is ?countryCode=US&lang=en&userId=42&currentLevel=3.
	 */
	private void loadInitialUrl() {
		if (url.startsWith("http")) {
			String countryCode = Locale.getDefault().getCountry();
			if (countryCode == null || countryCode.isEmpty()) {
				countryCode = "US";
			}
			else {
				countryCode = countryCode.toUpperCase();
			}
			
			String lang = AppSettingUtil.getStrSetting("language");

			String query = "?countryCode=" + countryCode + "&lang=" + lang;
			UserInfo currentUser = UserSession.getCurrentUser();
			if (currentUser != null) {
				query += "&userId=" + currentUser.userid + "&currentLevel=" + currentUser.level;
			}

			// hideLoading dismisses this dialog when the next page, real or error, finishes.
			showLoading();

			final String queryStr = query;

			new Thread(new Runnable() {
				public void run() {
				  // The check runs on this worker thread; post hands the resulting load back to
				  // the UI thread, where WebView calls must be made.
				  if (isUrlReachable(url + queryStr)) {
            post(new Runnable() {
              @Override
              public void run() {
                loadUrl(url + queryStr);
              }
            });
          } else {
            post(new Runnable() {
              @Override
              public void run() {
                loadErrorPage();
              }
            });
          }
				}
			}).start();

		}
		else {
			String lang = AppSettingUtil.getStrSetting("language");

			loadUrl(url + "?lang=" + lang);
		}
	}

	private void loadTimeoutPage() {
		String lang = AppSettingUtil.getStrSetting("language");

		loadUrl("file:///android_asset/html/page/timeout.html?lang=" + lang);
	}

  private void loadErrorPage() {
    String lang = AppSettingUtil.getStrSetting("language");

    loadUrl("file:///android_asset/html/page/error.html?lang=" + lang);
  }

	/**
	 * Hiding first keeps a single dialog on screen even if loads overlap.
	 */
	private void showLoading() {
		hideLoading();

		loadingDialog = new LoadingDialog(context, Gravity.CENTER, 0, 0, "#AA00BA73");
	  loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	@JavascriptInterface
	public void prompt(String title, String msg, String defaultVal, String[] buttons, final String callbackName) {
		DialogListener listener = new DialogListener() {
			@Override
			public void onInput(final String result) {
				// With a blank callback name the input is dropped and nothing is called back; the
				// same rule holds for the other dialog bridges.
				if (callbackName == null || callbackName.trim().isEmpty()) {
					return;
				}

				post(new Runnable() {
					public void run() {
						// Text is escaped and single-quoted, while a null result becomes a
						// JavaScript null, so the page can tell no input from an empty string.
						if (result != null) {
							String strVal = escapeJsString(result);
							
							loadUrl("javascript:" + callbackName + "('" + strVal + "');");
						}
						else {
							loadUrl("javascript:" + callbackName + "(null);");
						}
					}
				});
			}
		};
		
		new PromptDialog(context, title, msg, defaultVal, buttons, listener).show();
	}
	
	@JavascriptInterface
	public void confirm(String title, String msg, String[] buttons, final String callbackName) {
		DialogListener listener = new DialogListener() {
			@Override
			public void onResult(final boolean result) {
				if (callbackName == null || callbackName.trim().isEmpty()) {
					return;
				}

				post(new Runnable() {
					public void run() {
						// The boolean is written as true or false, which is a valid JavaScript
						// literal.
						loadUrl("javascript:" + callbackName + "(" + result + ");");
					}
				});
			}
		};
		
		new ConfirmDialog(context, title, msg, buttons, listener).show();
	}
	
	@JavascriptInterface
	public void alert(String title, String msg, String[] buttons, final String callbackName) {
		DialogListener listener = new DialogListener() {
			@Override
			public void onConfirm() {
				if (callbackName == null || callbackName.trim().isEmpty()) {
					return;
				}

				post(new Runnable() {
					public void run() {
						loadUrl("javascript:" + callbackName + "();");
					}
				});
			}
		};
		
		new MessageDialog(context, title, msg, buttons, listener).show();
	}
	
	@JavascriptInterface
	public void listSelect(String title, String[] values, String[] ids, final String callbackName) {
		DialogListener listener = new DialogListener() {
			@Override
			public void onSelect(final int index, final String value) {
				if (callbackName == null || callbackName.trim().isEmpty()) {
					return;
				}
				
				post(new Runnable() {
					public void run() {
						String strVal = value;
						if (strVal != null) {
							strVal = escapeJsString(strVal);
						}

						// Calls back with the chosen index and the escaped value, for example
						// cb(2, 'Red').
						loadUrl("javascript:" + callbackName + "(" + index + ", '" + strVal + "');");
					}
				});
			}
		};
		
		new ListDialog(context, title, values, ids, listener).show();
	}
	
	@JavascriptInterface
	public void JsRegisterResponseReceiver(final String mname) {
		// Registration is keyed by the name the script chose plus this page's url; without a
		// receiver, nothing happens.
		if (responseListener != null) {
			responseListener.registerReceiver(mname, url);
		}
	}
	
	@JavascriptInterface
	public void JsUnregisterResponseReceiver(final String mname) {
		if (responseListener != null) {
			responseListener.unregisterReceiver(mname, url);
		}
	}
	
	@JavascriptInterface
	public void JsRequest(final String data) {
		// The request is queued with this page's url as its source.
		MessageQueue.getInstance().enqueue(data, url, null);
	}
	
	@JavascriptInterface
	public void ShowSoftInput() {
		post(new Runnable() {
			public void run() {
				// Focus comes first so that the keyboard is shown for this view.
				requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(BoardWebView.this, InputMethodManager.SHOW_FORCED);
			}
		});
	}
	
	@JavascriptInterface
	public void HideSoftInput() {
		post(new Runnable() {
			public void run() {
				clearFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
	}
	
	@JavascriptInterface
	public void GetCurrentUser(final String callbackName) {
		if (callbackName == null || callbackName.trim().isEmpty()) {
			return;
		}
		
		post(new Runnable() {
			public void run() {
				UserInfo user = UserSession.getCurrentUser();

				// A user whose userid is "-" is reported to the page as no user.
				if (user != null && user.userid.equalsIgnoreCase("-")) {
					user = null;
				}

				if (user != null) {
					String json = JsonUtils.toJson(user);

					String strVal = escapeJsString(json);
					
					loadUrl("javascript:" + callbackName + "('" + strVal + "');");
				}
				else {
					loadUrl("javascript:" + callbackName + "(null);");
				}
			}
		});
	}

	/**
	 * For a web page, the payload is held, the history is cleared and about:blank is loaded;
	 * onPageFinished then reloads the real page and passes the payload to JsLoad once that page
	 * finishes. Local pages get JsLoad at once.
	 */
	public void loadPayload(String data) {
		if (url.startsWith("http")) {
			loadPending = true;
			pendingData = data;

			clearHistory();

			loadUrl("about:blank");
		}
		else {
			callJsLoad(data);
		}
	}

	/**
	 * Escapes a non-null string for use in a single-quoted JavaScript literal inside a javascript:
	 * URL; every caller tests for null first. Percent signs become \x25 so that decoding of the
	 * URL cannot alter the text, U+2028 and U+2029 are escaped because they end lines in older
	 * JavaScript, and other control characters become \xNN. Example: a'b followed by a newline
	 * becomes a\'b\n.
	 */
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20 || c == 0x7f) {
						sb.append(String.format(Locale.ROOT, "\\x%02x", (int) c));
					}
					else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * The page must define a global JsLoad; a null payload reaches it as null rather than as a
	 * string.
	 */
	private void callJsLoad(String data) {
		if (data != null) {
			String strVal = escapeJsString(data);
			
			loadUrl("javascript:JsLoad('" + strVal + "');");
		}
		else {
			loadUrl("javascript:JsLoad(null);");
		}
	}

	/**
	 * Works the same way as callJsLoad, but calls the page's JsResponse.
	 */
	public void callJsResponse(String data) {
	  if (data != null) {
			String strVal = escapeJsString(data);
			
			loadUrl("javascript:JsResponse('" + strVal + "');");
		}
		else {
			loadUrl("javascript:JsResponse(null);");
		}
	}
	
	/**
	 * Works the same way, calling the page's JsBroadcast.
	 */
	public void callJsBroadcast(String data) {
	  if (data != null) {
			String strVal = escapeJsString(data);
			
			loadUrl("javascript:JsBroadcast('" + strVal + "');");
		}
		else {
			loadUrl("javascript:JsBroadcast(null);");
		}
	}
	
	@Override
	public boolean isLoaded() {
		return pageLoaded;
	}

	@Override
	public void slideIn(Animation animation) {
		// The given animation only decides whether to animate; the one played is always the
		// right_slide_in resource. Bringing this view to the front draws it over its sibling
		// views.
		if (animation != null) {
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_slide_in));
			setVisibility(View.VISIBLE);
			getParent().bringChildToFront(this);
		}
		else {
			setVisibility(View.VISIBLE);
			getParent().bringChildToFront(this);
		}
	}

	@Override
	public void slideOut(Animation animation) {
		// Works like slideIn, using right_slide_out; the view is hidden but stays in its parent.
		if (animation != null) {
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_slide_out));
			setVisibility(View.INVISIBLE);
		}
		else {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showPage(MessageEnvelope env) {
		// A null envelope sends JsLoad(null) through loadPayload.
		if (env == null) {
			loadPayload(null);
		}
		else {
			loadPayload(env.json);
		}
	}

	@Override
	public void sendResponse(MessageEnvelope env) {
		// env must not be null; only its json text is passed on.
		callJsResponse(env.json);
	}

  @Override
  public void broadcast(MessageEnvelope env) {
    callJsBroadcast(env.json);
  }
}
