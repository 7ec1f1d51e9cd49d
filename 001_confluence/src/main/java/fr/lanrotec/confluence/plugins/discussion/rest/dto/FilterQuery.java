/*
 * Holds the filter and display options sent when a discussion list is requested, mostly as raw
 * strings with no parsing or checks here. Two helpers reshape values for searching:
 * getLabelsForLuceneQuery turns the comma-separated label string into a space-separated one, and
 * getSkeyAsList wraps the single space key in a list. Every other member is a plain accessor.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class FilterQuery {
  private String skey;
  /**
   * Stays 0 when never set.
   */
  private int pageIndex;
  private String statuses;
  private String categories;
  private String labels;
  private String creator;
  private String start;
  private String end;
  private String timeLineView;
  /**
   * The display flags are kept as strings exactly as received, and nothing in this class reads or
   * converts them.
   */
  private String displayLikes;
  private String displayViews;
  private String displayAnswers;
  private String displayCreationDate;
  private String displayLastReply;
  private String displayContributors;
  private String macroID;

  /**
   * Returns null for a null or empty label string. Otherwise it splits on commas and joins the
   * parts with single spaces, so "java,help" becomes "java help". Parts are not trimmed, so "a, b"
   * becomes "a  b". String.split drops trailing empty parts, so "a,b," gives "a b".
   */
  public String getLabelsForLuceneQuery() {
    if (this.labels == null || this.labels.length() == 0) {
      return null;
    }
    StringBuffer labelForLuceneQuery = new StringBuffer();
    String[] lablesArray = this.labels.split(",");

    for (int counter = 0; counter < lablesArray.length; counter++) {
      labelForLuceneQuery.append(lablesArray[counter]);
      // A space is added only between parts, so the result has no trailing space.
      if (counter < lablesArray.length - 1) {
        labelForLuceneQuery.append(" ");
      }
    }

    return labelForLuceneQuery.toString();
  }

  /**
   * Always returns a new one-element list, even when skey is null, in which case the list holds a
   * single null.
   */
  public List<String> getSkeyAsList() {
    List<String> list = new ArrayList<>();
    list.add(this.skey);
    return list;
  }

  public String getSkey() {
    return this.skey;
  }

  public void setSkey(String skey) {
    this.skey = skey;
  }

  public int getPageIndex() {
    return this.pageIndex;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public String getStatuses() {
    return this.statuses;
  }

  public void setStatuses(String statuses) {
    this.statuses = statuses;
  }

  public String getCategories() {
    return this.categories;
  }

  public void setCategories(String categories) {
    this.categories = categories;
  }

  public String getLabels() {
    return this.labels;
  }

  public void setLabels(String labels) {
    this.labels = labels;
  }

  public String getCreator() {
    return this.creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getStart() {
    return this.start;
  }

  public void setStart(String start) {
    this.start = start;
  }

  public String getEnd() {
    return this.end;
  }

  public void setEnd(String end) {
    this.end = end;
  }

  public String getTimeLineView() {
    return this.timeLineView;
  }

  public void setTimeLineView(String timeLineView) {
    this.timeLineView = timeLineView;
  }

  public String getDisplayLikes() {
    return this.displayLikes;
  }

  public void setDisplayLikes(String displayLikes) {
    this.displayLikes = displayLikes;
  }

  public String getDisplayViews() {
    return this.displayViews;
  }

  public void setDisplayViews(String displayViews) {
    this.displayViews = displayViews;
  }

  public String getDisplayAnswers() {
    return this.displayAnswers;
  }

  public void setDisplayAnswers(String displayAnswers) {
    this.displayAnswers = displayAnswers;
  }

  public String getDisplayCreationDate() {
    return this.displayCreationDate;
  }

  public void setDisplayCreationDate(String displayCreationDate) {
    this.displayCreationDate = displayCreationDate;
  }

  public String getDisplayLastReply() {
    return this.displayLastReply;
  }

  public void setDisplayLastReply(String displayLastReply) {
    this.displayLastReply = displayLastReply;
  }

  public String getDisplayContributors() {
    return this.displayContributors;
  }

  public void setDisplayContributors(String displayContributors) {
    this.displayContributors = displayContributors;
  }

  public String getMacroID() {
    return this.macroID;
  }

  public void setMacroID(String macroID) {
    this.macroID = macroID;
  }
}
