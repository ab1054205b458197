/*
 * Shows a list of videos, one row per item, each row holding only a thumbnail image. Each row view
 * is inflated once with a holder kept in its tag, and recycled rows reuse that holder while Glide
 * loads the new thumbnail URL.
 */
package com.valdator.banglatelevision.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.model.Video;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
  private Context context;
  private ArrayList<Video> videos = new ArrayList<Video>();

  public VideoListAdapter(Context context, ArrayList<Video> videosList) {
    this.context = context;
    // The list passed in is kept and replaces the empty default, so changes made to it by the
    // caller show up in later getCount and getView calls.
    this.videos = videosList;
  }

  @Override
  public int getCount() {
    return videos.size();
  }

  @Override
  public Object getItem(int position) {
    return videos.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is the id, so ids are not stable if the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder = new ViewHolder();

    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.row_youtube_list, parent, false);
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.imvYoutubeVideoImgCinema);
      convertView.setTag(holder);
    }

    // For a new row this is the holder set just above; for a recycled row it is the holder stored
    // when that row was first inflated.
    holder = (ViewHolder) convertView.getTag();

    // Load the video thumbnail into the row image
    Glide.with(context).load(videos.get(position).getVideoThumbnailUrl())
        .into(holder.thumbnail);
    return convertView;
  }

  static class ViewHolder {
    ImageView thumbnail;
  }
}
