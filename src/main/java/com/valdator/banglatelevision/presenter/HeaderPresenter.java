/*
 * Draws the header of each browse row as an icon plus a label, and fades the header between a
 * dimmed and a full opacity as it is selected. onCreateViewHolder reads the dimmed alpha from
 * resources and inflates the layout. onBindViewHolder fills in the name from the row's HeaderItem,
 * and onSelectLevelChanged interpolates the alpha.
 */
package com.valdator.banglatelevision.presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.valdator.banglatelevision.R;

public class HeaderPresenter extends RowHeaderPresenter {
  private float unselectedAlpha;

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent) {
    // Stored in a field shared by all headers, and refreshed each time a holder is created.
    unselectedAlpha = parent.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View root = inflater.inflate(R.layout.icon_header_item, null);
    return new ViewHolder(root);
  }

  @Override public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    // The item must be a ListRow, or the cast throws.
    ListRow rowItem = (ListRow) item;
    HeaderItem headerItem = rowItem.getHeaderItem();
    View rootView = viewHolder.view;

    ImageView iconView = rootView.findViewById(R.id.header_icon);
    // Every header gets the same app logo; the row's own data does not affect the icon.
    iconView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.ic_app_logo,
        null));

    TextView titleView = rootView.findViewById(R.id.header_label);
    titleView.setText(headerItem.getName());
  }

  @Override public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
  }

  @Override protected void onSelectLevelChanged(ViewHolder holder) {
    // Linear blend from unselectedAlpha at level 0 to 1.0 at level 1. For example, with 0.5 dimmed
    // alpha, level 0.5 gives 0.5 + 0.5 × 0.5 = 0.75.
    holder.view.setAlpha(unselectedAlpha + holder.getSelectLevel() * (1.0f - unselectedAlpha));
  }
}
