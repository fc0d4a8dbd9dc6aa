/*
 * A navigation drawer panel that lists fixed destinations and starts the matching activity when
 * one is tapped. It inflates the sidebar layout, binds its annotated views with Inject.into and
 * fills the list through SidebarAdapter, one row per Item constant in declaration order.
 * onItemClick maps the clicked position back through Item.values() and passes the result to a
 * SidebarListener. The view must be a direct child of a DrawerLayout, because getDrawer casts its
 * parent. init must run before syncState, onConfigurationChanged or onOptionsItemSelected, since
 * they use the toggle it creates.
 */
package com.zenvobex.android.genericpassenger.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.HistoryActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.ScheduledActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;

import me.android.tools.reflect.Inject;

public class Sidebar extends LinearLayout implements AdapterView.OnItemClickListener {

  /**
   * Declaration order sets both the row order and the position-to-item mapping, because the
   * adapter and onItemClick both use values().
   */
  public  enum Item {
    HISTORY         (R.string.sherlock_menu_name_list_trip, R.drawable.misviajes),
    SCHEDULED       (R.string.sherlock_menu_name_list_programmed_trip, R.drawable.scheduled_trips),
    PROFILE         (R.string.sherlock_menu_name_settings, R.drawable.action_about);

    public int textId, iconId;

    Item(int textId, int iconId) {
      this.textId = textId;
      this.iconId = iconId;
    }
  }

  public static class SidebarListener {

    UserFragmentActivity activity;

    public SidebarListener(UserFragmentActivity activity) {
      this.activity = activity;
    }

    @SuppressWarnings("rawtypes")
    private void startActivity(Class activityClass) {
      // The drawer closes even when the target is the current screen, so tapping that screen's own
      // entry only closes the drawer.
      activity.getSidebar().hide();
      if (activity.getClass() != activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
        // MainActivity stays on the back stack, while any other screen is finished, so moving on
        // from it replaces it rather than stacking on top.
        if (activity.getClass() != MainActivity.class)
          activity.finish();
      }
    }

    public void onSelection(Item item) {
      switch (item) {
        case PROFILE:         startActivity(SettingsActivity.class);   break;
        case HISTORY:         startActivity(HistoryActivity.class);    break;
        case SCHEDULED:       startActivity(ScheduledActivity.class);    break;
		default:
			break;
      }
    }
  }

  public static class SidebarItemView extends LinearLayout {

    @Inject.Content public ImageView icon;
    @Inject.Content public TextView text;

    public SidebarItemView(Context context) {
      super(context);

      LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, this, true);
      // Runs after inflation so the annotated icon and text fields can be bound to views in the
      // inflated row.
      Inject.into(this);
    }

    public void load(Item item) {
      icon.setImageResource(item.iconId);
      text.setText(item.textId);
    }
  }

  public static class SidebarDivider extends LinearLayout {

    public SidebarDivider(Context context) {
      super(context);

      LayoutInflater.from(getContext()).inflate(R.layout.sidebar_divider, this, true);
    }
  }

  public static class SidebarAdapter extends ArrayAdapter<Item> {

    static final int
        DIVIDER_VIEW      = 0,
        ITEM_VIEW         = 1,
        VIEW_TYPES        = 2;

    public SidebarAdapter(Context context) {
      // The resource id 0 is never used for inflation, because getView builds every row itself.
      super(context, 0, Item.values());
    }

    /**
     * Casting a recycled view to SidebarItemView works because every position reports ITEM_VIEW,
     * so the list only hands back rows that were created in the item branch.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      Item item = getItem(position);

      if (getItemViewType(position) == DIVIDER_VIEW) {
        if (convertView == null)
          convertView = new SidebarDivider(getContext());
      } else {
        SidebarItemView itemView = convertView != null ?
          (SidebarItemView) convertView : new SidebarItemView(getContext());
        itemView.load(item);

        convertView = itemView;
      }
      return convertView;
    }

    /**
     * Every position reports ITEM_VIEW, while getViewTypeCount declares two types.
     */
    @Override public int getItemViewType(int position) {
      return ITEM_VIEW;
    }

    @Override public int getViewTypeCount(){
      return VIEW_TYPES;
    }
  }

  @Inject.Content public ListView navigation;
  @Inject.Content public TextView name;
  @Inject.Content public TextView number;
  @Inject.Content public ImageView picture;

  private ActionBarDrawerToggle toggle;

  private SidebarListener listener;

  public Sidebar(Context context) {
    super(context);
    inflate();
  }

  public Sidebar(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate();
  }

  public Sidebar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflate();
  }

  public ActionBarDrawerToggle getToggle() {
    return toggle;
  }

  private void inflate() {
    LayoutInflater.from(getContext()).inflate(R.layout.sidebar, this, true);
    Inject.into(this);

    // The list is filled when the view is constructed, before init, so entries appear even if init
    // has not run yet.
    navigation.setAdapter(new SidebarAdapter(getContext()));
    navigation.setOnItemClickListener(this);
  }

  public void init(UserFragmentActivity activity) {
    // The drawer comes from getParent, so this view must already be attached inside its
    // DrawerLayout when init is called.
    toggle = new ActionBarDrawerToggle(activity, getDrawer(), R.string.drawer_open, R.string.drawer_close);
    getDrawer().setDrawerListener(toggle);

    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    activity.getSupportActionBar().setHomeButtonEnabled(true);

    setListener(new SidebarListener(activity));
  }

  /**
   * Throws NullPointerException if init has not yet created the toggle.
   */
  public void syncState() {
    toggle.syncState();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    toggle.onConfigurationChanged(newConfig);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return toggle.onOptionsItemSelected(item);
  }

  public void setCredentials(Credentials creds, UserSettings settings) {
    // String concatenation turns a null first or last name into the text "null". The field named
    // number shows the email.
    name.setText(settings.firstName + " " + settings.lastName);
    number.setText(creds.email);
  }

  public void setPicture(Bitmap bitmap) {
    picture.setImageBitmap(bitmap);
  }

  public SidebarListener getListener() {
    return listener;
  }

  public void setListener(SidebarListener listener) {
    this.listener = listener;
  }

  public DrawerLayout getDrawer() {
    return (DrawerLayout)getParent();
  }

  public void show() {
    // Opens the left edge, the same edge isVisible checks, while hide closes every drawer in the
    // layout.
    getDrawer().openDrawer(Gravity.LEFT);
  }

  public void hide() {
    getDrawer().closeDrawers();
  }

  public boolean isVisible() {
    return getDrawer().isDrawerOpen(Gravity.LEFT);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Until init or setListener runs, taps on the list are ignored.
    if (listener != null) {
      // The position indexes Item.values() directly, matching the array the adapter was built
      // from.
      listener.onSelection(Item.values()[position]);
    }
  }
}
