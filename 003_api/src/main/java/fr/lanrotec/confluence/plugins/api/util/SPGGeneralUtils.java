/*
 * Holds two helpers: an instance method that hands back the icon font class names for HTML, and a
 * static method that turns a throwable into text, which the query config reader uses for its debug
 * log lines. The two share no state and can be called in any order.
 */
package fr.lanrotec.confluence.plugins.api.util;

import java.util.ArrayList;
import java.util.List;

/**
 * getIconList needs an instance, while stackTraceToString is static and is called without one.
 */
public class SPGGeneralUtils {
	
	/** give list of icon font classes need to be used in html
	 * @return the list of icon class names
	 */
	public List<String> getIconList() {
		// A new list is built on each call, so a caller may change the returned list without
		// affecting later calls.
		List<String> listicons=new ArrayList<String>();
		
		listicons.add("icon-sp-facebook");
		listicons.add("icon-sp-pinterest-circled");
		listicons.add("icon-sp-gplus");
		listicons.add("icon-sp-linkedin");
		listicons.add("icon-sp-flickr");
		listicons.add("icon-sp-twitter");
		listicons.add("icon-sp-code");
		listicons.add("icon-sp-excel");
		listicons.add("icon-sp-picture");
		listicons.add("icon-sp-videocam");
		listicons.add("icon-sp-pdf");
		listicons.add("icon-sp-powerpoint");
		listicons.add("icon-sp-doc-text");
		listicons.add("icon-sp-wordpress");
		listicons.add("icon-sp-word");
		listicons.add("icon-sp-folder");
		listicons.add("icon-sp-pencil");
		listicons.add("icon-sp-info-circled");
		listicons.add("icon-sp-attention");
		listicons.add("icon-sp-ok-circled");
		listicons.add("icon-sp-flag");
		listicons.add("icon-sp-attention-alt");
		listicons.add("icon-sp-help-circled");
		listicons.add("icon-sp-tags");
		listicons.add("icon-sp-heart");
		listicons.add("icon-sp-at");
		listicons.add("icon-sp-email");
		listicons.add("icon-sp-first-order");
		listicons.add("icon-sp-star");
		listicons.add("icon-sp-globe");
		listicons.add("icon-sp-lightbulb");
		listicons.add("icon-sp-location");
		listicons.add("icon-sp-rocket");
		listicons.add("icon-sp-sitemap");
		listicons.add("icon-sp-quote-left");
		listicons.add("icon-sp-quote-right");
		listicons.add("icon-sp-attach");
		listicons.add("icon-sp-hourglass-o");
		listicons.add("icon-sp-clock");
		listicons.add("icon-sp-stethoscope");
		listicons.add("icon-sp-trash");
		listicons.add("icon-sp-link");
		listicons.add("icon-sp-lock");
		listicons.add("icon-sp-unlock");
		listicons.add("icon-sp-database");
		listicons.add("icon-sp-lifebuoy");
		listicons.add("icon-sp-users-group");
		listicons.add("icon-sp-user-single");
		listicons.add("icon-sp-commenting-o");
		listicons.add("icon-sp-calendar");
		listicons.add("icon-sp-down-big");
		listicons.add("icon-sp-up-big");
		listicons.add("icon-sp-left-big");
		listicons.add("icon-sp-right-big");
		listicons.add("icon-sp-chart-bar");
		listicons.add("icon-sp-chart-pie");
		listicons.add("icon-sp-laptop");
		listicons.add("icon-sp-mobile");
		listicons.add("icon-sp-tablet");
		listicons.add("icon-sp-bank");
		listicons.add("icon-sp-gift");
		listicons.add("icon-sp-graduation-cap");
		listicons.add("icon-sp-award");
	
		// The list holds 63 names, returned in the order they were added.
		return listicons;
	}
	
   /**
    * Transforms a Throwable's stack trace into a String for debugging
    * 
    * @param e the throwable
    * @return the throwable and its stack trace as text
    */
   public static String stackTraceToString(final Throwable e) {
       // e must not be null, since the next line calls e.toString() on it.
       final StringBuilder sb = new StringBuilder();
       sb.append(" " + e.toString() + " : ");
       // Only e's own frames are written; frames of any cause are not walked.
       for (final StackTraceElement element : e.getStackTrace()) {
           sb.append(element.toString());
           sb.append("\n");
       }
       // For an exception with two frames, the result is " <toString> : frame1\nframe2\n", with a
       // leading space and a trailing newline.
       return sb.toString();
   }
}
