/*
 * Shows the manual, an HTML raw resource, in a WebView with a table of contents that can be shown
 * and hidden. The page is built in three loads: a black data page, a black page under a level-1
 * base, then the manual under a level-2 base, each started from the previous load's
 * onPageFinished; after the last one the view's alpha is set back to 1. Links are not followed
 * inside the WebView but handed to an external viewer. Table-of-contents buttons scroll by running
 * JavaScript that finds the element whose id is the button's tag. Back presses and touches hide
 * the table first, so a second back is needed to leave.
 */
package de.melberio.eightbitwonders;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class ManualActivity extends BaseActivity
{
	private void toggleToc(View v)
	{
		final View toc = findViewById(R.id.toc_content);
		toc.setVisibility(toc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Acts on the release of a joystick start button; returning false for other keys leaves them
	 * to default handling.
	 */
	private boolean toggleTocOnKey(View v, int keyCode, KeyEvent event)
	{
		View toc;
		if (event.getAction() == KeyEvent.ACTION_UP &&
				EmulationUi.JOYSTICK_START_BUTTONS.contains(event.getKeyCode()))
		{
			toc = findViewById(R.id.toc_content);
			toc.setVisibility(toc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return false;
	}

	/**
	 * The view's tag must be an element id in the manual; it is placed inside double quotes in the
	 * script, and the table is closed after jumping.
	 */
	private void scrollToAnchor(WebView manual, View v)
	{
		manual.evaluateJavascript(
				"document.getElementById(\"" + v.getTag().toString() + "\").scrollIntoView();",
				null);
		findViewById(R.id.toc_content).setVisibility(View.GONE);
	}

	/**
	 * With the table shown, back only hides it; a second back leaves the screen.
	 */
	@Override
	public final void onBackPressed()
	{
		final View toc = findViewById(R.id.toc_content);
		if (toc.getVisibility() == View.VISIBLE)
		{
			toc.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	private boolean scrollToAnchorOnKey(WebView manual, View v, int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP &&
				EmulationUi.JOYSTICK_START_BUTTONS.contains(event.getKeyCode()))
		{
			manual.evaluateJavascript(
					"document.getElementById(\"" + v.getTag().toString() + "\").scrollIntoView();",
					null);
			findViewById(R.id.toc_content).setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Static because the table is passed in; only the release of a joystick back button is
	 * consumed.
	 */
	private static boolean hideTocOnBackKey(LinearLayout toc, View v, int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP &&
				EmulationUi.JOYSTICK_BACK_BUTTONS.contains(event.getKeyCode()))
		{
			toc.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		WebView manual = findViewById(R.id.mainview);
		final TextView appTitle = findViewById(R.id.app_title);
		styleTitle(appTitle);

		/* Start with an empty black data page; once it has finished, load another black page
		 * under the base URL file:///level-1/, and when that has finished, inject the manual
		 * under the base URL file:///level-2/. After the manual has loaded, the WebView's
		 * alpha is set to 1 (via a Runnable).
		 */
		try
		{
			// The whole manual is read before loading starts, because the level-1 finish handler
			// builds the final page from these bytes.
			final InputStream manualInputStream = getResources().openRawResource(R.raw.manual);
			final byte[] manualBytes = new byte[manualInputStream.available()];
			manualInputStream.read(manualBytes);
			manual.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Every link navigation is sent to an external ACTION_VIEW activity, and
					// returning true keeps the manual in the WebView.
					Intent manIntent = new Intent(Intent.ACTION_VIEW);
					// Links resolved against the level-2 base are rewritten onto the online
					// documentation base; other URLs are passed on unchanged.
					if (url.startsWith("file:///level-2/"))
					{
						url = url.replace("file:///level-2/",
								"https://docs.example/app/");
					}
					manIntent.setData(Uri.parse(url));
					startActivity(manIntent);
					return true;
				}

				private static void restoreAlpha(WebView view)
				{
					view.setAlpha(1.0f);
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					Log.v(ManualActivity.class.getSimpleName(),
							String.format("onPageFinished (%s), alpha: %f",
									url, view.getAlpha()));
					// The URL tells which load finished: level-1 means the second black page is
					// done, so the manual is loaded next.
					if (url.equals("file:///level-1/"))
					{
						// The bytes are decoded with the platform default charset before being
						// handed over as UTF-8 text.
						manual.loadDataWithBaseURL("file:///level-2/", new String(manualBytes),
								"text/html", "UTF-8", "");
					}
					if (url.equals("file:///level-2/"))
					{
						// Posting runs restoreAlpha later on the view's UI thread, after the
						// manual's finish callback returns.
						final Runnable task = () -> restoreAlpha(view);
						view.post(task);
					}
					// Only the first page, loaded below with loadData, has a data: URL; its finish
					// starts the level-1 load.
					if (url.startsWith("data:"))
					{
						view.loadDataWithBaseURL("file:///level-1/",
								"<html><body bgcolor=\"#000000\"/></html>",
								"text/html", "UTF-8", "");
					}
				}
			});
			// This load starts the three-step chain.
			manual.loadData("<html><body bgcolor=\"#000000\"/></html>", "text/html", "utf8");
			// JavaScript must be enabled for the table-of-contents buttons to scroll the manual.
			manual.getSettings().setJavaScriptEnabled(true);
			manualInputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		final View tocIcon = findViewById(R.id.toggle_toc);
		tocIcon.setOnClickListener(v -> toggleToc(v));
		tocIcon.setOnKeyListener(
				(v, keyCode, event) -> toggleTocOnKey(v, keyCode, event));
		tocIcon.setVisibility(View.VISIBLE);
		LinearLayout tableOfContents = findViewById(R.id.toc).findViewById(R.id.toc_content);

		for (int i = 0; i < tableOfContents.getChildCount(); i++)
		{
			final View tocChild = tableOfContents.getChildAt(i);
			// Only Button children with a tag become jump targets; the tag is the element id to
			// scroll to.
			if (tocChild.getTag() != null && tocChild instanceof Button)
			{
				final Button tocButton = (Button) tocChild;
				tocButton.setOnClickListener(v -> scrollToAnchor(manual, v));
				tocButton.setOnKeyListener((v, keyCode, event) ->
						scrollToAnchorOnKey(manual, v, keyCode, event));
			}
		}
		// A joystick back release while the table holds focus hides it.
		tableOfContents.setOnKeyListener((v, keyCode, event) ->
				hideTocOnBackKey(tableOfContents, v, keyCode, event));

	    /* hide TOC when touching the screen (but handle all other touch events
	       normally) */
		View.OnTouchListener hideTocOnTouch = (v, event) -> {
			// Returning false leaves the touch unconsumed, so scrolling and links keep working
			// after the table is hidden.
			findViewById(R.id.toc_content).setVisibility(View.GONE);
			v.performClick();
			return false;
		};
		findViewById(R.id.root).setOnTouchListener(hideTocOnTouch);
		manual.setOnTouchListener(hideTocOnTouch);
	}

	@Override
	public final boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
	{
		// Joystick back buttons are always consumed. Other keys go to the default handling, which
		// hands the Back key to onBackPressed.
		if (EmulationUi.JOYSTICK_BACK_BUTTONS.contains(event.getKeyCode()))
		{
			// A visible table is closed first; the screen only finishes when the table is already
			// hidden.
			final View tocView = findViewById(R.id.toc_content);
			if (tocView.getVisibility() == View.VISIBLE)
			{
				tocView.setVisibility(View.GONE);
			}
			else
			{
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
