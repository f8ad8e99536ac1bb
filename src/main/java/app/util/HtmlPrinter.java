/*
 * Prints an HTML fragment through the Android print framework. One offscreen WebView, built on the
 * application context, gets a client whose onPageFinished passes the loaded page to printPage. So
 * loadHtml both renders the page and, once loading completes, opens the system print dialog. Below
 * API level 21 the page loads but nothing is printed.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardetix.ApplicationCifrasOffline;

import org.apache.log4j.Logger;

public class HtmlPrinter {
	
	private static HtmlPrinter instance;
	protected final static Logger logger = Logger.getLogger(HtmlPrinter.class);

	/**
	 * Reused for every print: each loadHtml replaces its content and starts a new print job when
	 * that load finishes.
	 */
	private WebView webView;
	
	public HtmlPrinter() {
		super();
		
		webView = new WebView(ApplicationCifrasOffline.getAppContext());
		webView.setWebViewClient(new WebViewClient() {
		            
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		        // Returning false makes the WebView load any navigated URL itself instead of
		        // handing it to another app.
		        return false;
		    }
		            
			@Override
		    public void onPageFinished(WebView view, String url)
		    {
		        printPage(view);
		    }
			});   		
	}
	
	private void printPage(WebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // Fetch currently running app's PrintManager instance
		    PrintManager printManager = (PrintManager) ApplicationCifrasOffline.getAppContext().getSystemService(Context.PRINT_SERVICE);
		    
		    // Fetch a PrintDocumentAdapter from our WebView
		    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("MyDocument");
		    
		    // Define some printing attributes
		    PrintAttributes attributes = new PrintAttributes.Builder().build();

		    // And finally, send our printing job to the PrintManagers print() method
		    printManager.print("Cifras offLine", printAdapter, attributes);
		}	
	}
	
	public static HtmlPrinter getInstance() {
		if (instance == null) {
			instance = new HtmlPrinter();
		}
		
		return instance; 
	}
	
	/**
	 * title and body are joined into the page as given; for example ("Song", "<pre>C G</pre>")
	 * yields a document titled Song whose body is that pre block.
	 */
	public String buildHtml(String title, String body) {
		try {
			return "<html>" + 
		           "    <head>" +
		           "         <title>" + title + "</title>" +
		           "    </head> " +
		           "    <body> "+ body + "</body>" +
		           "</html>";
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	public void loadHtml(String title, String body) {
		try {
			String html = buildHtml(title, body);
			// With a null base URL, relative links in the markup have no base to resolve against.
			webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
}
