/*
 * Fetches a web page in the background by sending a query as request data, then pulls the first
 * 11-character video id out of the returned HTML with a regex. The listener always gets called on
 * the main thread. It receives the id, or an empty string when the input is empty, no id is found
 * or the request throws.
 */
package com.valdator.banglatelevision.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import g.a.a_2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class VideoIdTask extends AsyncTask<String, Void, String> {
  private VideoIdListener listener;

  public VideoIdTask(VideoIdListener listener) {
    this.listener = listener;
  }

  @Override protected String doInBackground(String... strings) {
    // Expects at least two arguments: the page URL first and the query second. If either is empty,
    // no request is made.
    if (!TextUtils.isEmpty(strings[0]) && !TextUtils.isEmpty(strings[1])) {
      try {
        Connection connect = Jsoup.connect(strings[0]);
        connect.data("app", "desktop");
        connect.data("query", strings[1]);
        connect.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
        connect.referrer("http://www.google.com");
        Document document = connect.get();

        // Group 2 takes 11 characters that are not a quote, &, ?, /, backslash or whitespace,
        // placed after "videoId": and an optional quote. For example, "videoId":"abcdefghijk"
        // gives abcdefghijk. Only the first match is used.
        Pattern pattern = Pattern.compile("(\"videoId\":\"?)([^\"&?\\/\\s]{11})");
        String html = document.html();
        Matcher item = pattern.matcher(html);
        if (item.find()) {
          String videoId = item.group(2);
          a_2.g("VideoId: %s", videoId);
          return videoId;
        } else {
          a_2.h("No videoId found!");
          a_2.g("html:%s", html);
          return "";
        }
      } catch (Exception e) {
        a_2.c(e);
        return "";
      }
    }
    return "";
  }

  @Override protected void onPostExecute(String video) {
    super.onPostExecute(video);
    if (!TextUtils.isEmpty(video)) {
      a_2.a("Live ID: %s", video);
      listener.onVideoIdReceived(video);
    } else {
      // Failure is signalled with an empty string rather than null, so listeners must test for
      // empty.
      listener.onVideoIdReceived("");
    }
  }

  public interface VideoIdListener {
    void onVideoIdReceived(String id);
  }
}
