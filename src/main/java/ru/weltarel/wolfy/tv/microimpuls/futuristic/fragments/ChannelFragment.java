/*
 * Shows one channel: its player, name, archive button and program list. onCreateView takes the
 * channel id from a sticky SendChannelIdEvent into a static field and reads the channel row from
 * programCategoryChannelList or, when that has none, from channels. It then passes the preview URL
 * and id to the child fragments. onStart registers on the event bus and resolves the channel's
 * stream URL through PlayAction, and until one check succeeds each resolved URL is checked for
 * reachability on a background task before the player gets it. Fullscreen events hide or restore
 * the views around the player.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveListActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.SendChannelIdEvent;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelFragment extends FullscreenFragment
{
    /**
     * Last inflated view, held weakly and shared by all instances.
     */
    @Nullable
	private static WeakReference<View> inflated;

	/**
	 * Static, so the channel id survives fragment recreation; it changes only when a sticky
	 * SendChannelIdEvent is present. -1 means none.
	 */
	private static int channelId = -1;

    private View containerArchiveAndFragment;
	private View archiveButton;
	private String channelName;
	@Nullable
	private View channelProgramFragment;
	private View channelInfoLayout;
	private PlayerFragment playerFragment;
	/**
	 * Remembers fullscreen state so a recreated view starts with the info layout hidden.
	 */
	private boolean channelInfoLayoutVisibility = true;
	private View wrapper;
	private String channelRecord;
	private Context context;
	/**
	 * Set after the first successful reachability check; later resolved URLs go straight to the
	 * player.
	 */
	private boolean isStreamServerReachConfirmed = false;

	@Subscribe
	public void onPlayerFullscreenEvent(GoFullscreenEvent event) {
    	// Views are null-checked because onCreateView can return before finding them.
    	// allowExitByDeviceRotation is not read here.
    	if(channelProgramFragment != null)
    	{
			channelProgramFragment.setVisibility(View.GONE);
    	}
    	if(channelInfoLayout != null)
		{
			channelInfoLayout.setVisibility(View.GONE);
    	}
    	if(archiveButton != null)
		{
			archiveButton.setVisibility(View.GONE);
    	}
    	if(containerArchiveAndFragment != null)
		{
			containerArchiveAndFragment.setVisibility(View.GONE);
    	}

		channelInfoLayoutVisibility = false;
    	if(wrapper != null)
    	{
    		wrapper.setPadding(0, 0, 0, 0);
    		wrapper.setBackgroundColor(Color.BLACK);
    	}
	}

	@Subscribe
	public void onOutFullscreenEvent(OutFullscreenEvent event) {
    	if(channelProgramFragment != null)
    	{
			channelProgramFragment.setVisibility(View.VISIBLE);
    	}
    	// Below API 16 the wrapper keeps the black fullscreen background.
    	if(wrapper != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
    	{
    		wrapper.setBackgroundResource(R.drawable.main_screen_background_drawable);
    	}
    	if(channelInfoLayout != null)
		{
			channelInfoLayout.setVisibility(View.VISIBLE);
    	}
    	if(containerArchiveAndFragment != null)
		{
			containerArchiveAndFragment.setVisibility(View.VISIBLE);
    	}
    	// The archive button goes through setButtonArchive rather than straight to VISIBLE, so a
    	// channel without records keeps it hidden.
    	if(archiveButton != null)
    	{
    		setButtonArchive();
    	}
    	channelInfoLayoutVisibility = true;
	}

    @Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
    {
    	View inflatedView = null;

        if (inflated != null && inflated.get() != null)
        {
            inflatedView = inflated.get();
            //View has been inflated, but is being reused, remove parent link:
            final ViewGroup parent = (ViewGroup) inflatedView.getParent();
            if (null != parent)
            {
                parent.removeView(inflatedView);
            }
        }

    	// A fresh view is inflated each time; inflatedView keeps the cached, detached view only
    	// when inflating throws.
    	try
    	{
		    inflatedView = inflater.inflate(R.layout.channel_layout, container, false);
    		inflated = new WeakReference<>(inflatedView);
    	}
    	catch(InflateException e)
    	{
    	}

    	if(inflatedView == null)
    	{
    		Logger.captureException(new IllegalStateException("ChannelFragment inflate exception"));
			return null;
    	}

		TextView textView = (TextView) inflatedView.findViewById(R.id.channelNameTextViewCh);
        archiveButton = inflatedView.findViewById(R.id.archiveButton);
        containerArchiveAndFragment = inflatedView.findViewById(R.id.containerArchiveAndFragment);
        wrapper = inflatedView.findViewById(R.id.fragmentWrapLayout);
        channelInfoLayout = inflatedView.findViewById(R.id.channelInfoLayout);
        if(!channelInfoLayoutVisibility)
        {
        	channelInfoLayout.setVisibility(View.GONE);
        }

        channelProgramFragment = inflatedView.findViewById(R.id.channelProgramFragment);

        context = getActivity().getApplicationContext();

        String previewUrl = null;

        // A pending channel id is consumed once; without one the static id from an earlier
        // instance is kept.
        final SendChannelIdEvent stickyEvent = BusProvider.getStickyEvent(SendChannelIdEvent.class);
        if(stickyEvent != null) {
			channelId = stickyEvent.getChannelId();
			BusProvider.removeStickyEvent(null);
		}

        if(channelId != -1)
        {
	      	DBHelper instance = DBHelper.getInstance();
			if(instance != null)
			{
		      	Cursor channelRowCursor;
		        // Channel data comes from programCategoryChannelList first, falling back to
		        // channels when no row matches.
		        String getCategoryRowQuery = "SELECT * FROM programCategoryChannelList "
		    			+ "WHERE channelId = ?";
		        channelRowCursor = instance.rawQuery(getCategoryRowQuery, new String[]
		            {Long.toString(channelId)});

		        	if(channelRowCursor != null && channelRowCursor.getCount() <= 0)
		            {
		            	String getchannelRowQuery = "SELECT * FROM channels "
			        			+ "WHERE channelId = ?";
			        	channelRowCursor.close();
			        	channelRowCursor = instance.rawQuery(getchannelRowQuery, new String[]
			        			{Long.toString(channelId)});
		            }

				if (channelRowCursor != null && channelRowCursor.moveToFirst()) {
					String iconUrl;

					iconUrl = channelRowCursor.getString(channelRowCursor
							.getColumnIndex("icon"));
					channelName = channelRowCursor.getString(channelRowCursor
							.getColumnIndex("channelName"));
					channelRecord = channelRowCursor.getString(channelRowCursor
							.getColumnIndex("hasRecord"));
					previewUrl = channelRowCursor.getString(channelRowCursor
							.getColumnIndex("programPreviewUrl"));

					// With no icon the name is shown only when non-empty; with an icon the name
					// view is always made visible.
					if (TextUtils.isEmpty(iconUrl)) {
						textView.setVisibility(View.GONE);
						if (!TextUtils.isEmpty(channelName)) {
							textView.setText(channelName);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						textView.setText(channelName);
						textView.setVisibility(View.VISIBLE);
					}
					setButtonArchive();
					channelRowCursor.close();
				} else if (channelRowCursor != null) {
					// No row in either table: no name is shown; setButtonArchive() hides the archive button.
					channelRowCursor.close();
				} else {
					Logger.captureException(new NullPointerException("ChannelFragment rawQuery NPE"));
				}
			}
        }

        FragmentManager fm;
        if (Build.VERSION.SDK_INT < 21)
        {
            fm = getChildFragmentManager();
        }
        else
        {
            fm = getChildFragmentManager();
        }

        playerFragment = (PlayerFragment) fm.findFragmentById(R.id.fragmentPlayer1);
        // previewUrl stays null when there is no channel or no matching row.
        playerFragment.setPreview(previewUrl);

        ProgramFragment programFragment = (ProgramFragment) fm
            .findFragmentById(R.id.channelProgramFragment);
			if(programFragment != null) {
				// The program fragment gets the id even when it is -1.
				programFragment.setChannelId(channelId);
			}

	   return inflatedView;
    }

    /**
     * Called after a channel row is read and on leaving fullscreen; the listener reads channelName
     * when clicked.
     */
    private void setButtonArchive()
    {
    	// A hasRecord of "0" hides the archive button, as does a channel without a row (null); any
    	// other value shows it.
    	if(channelRecord == null || channelRecord.equals("0"))
		{
	        archiveButton.setVisibility(View.GONE);
		}
		else
		{
	        archiveButton.setVisibility(View.VISIBLE);
	        archiveButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                onArchiveButtonClicked(channelName);
	            }
	        });
		}
    }

	@Override
	public void onStart() {
		super.onStart();
		BusProvider.register(this);

		DBHelper instance = DBHelper.getInstance();

		// Needs the player found by onCreateView; without it or a DBHelper nothing is resolved or
		// played.
		if(playerFragment != null && instance != null) {
			Cursor channelRowCursor;
			String getCategoryRowQuery = "SELECT * FROM programCategoryChannelList "
					+ "WHERE channelId = ?";
			channelRowCursor = instance.rawQuery(getCategoryRowQuery, new String[]
					{Long.toString(channelId)});

			if (channelRowCursor != null && channelRowCursor.getCount() <= 0) {
				String getchannelRowQuery = "SELECT * FROM channels "
						+ "WHERE channelId = ?";
				channelRowCursor.close();
				channelRowCursor = instance.rawQuery(getchannelRowQuery, new String[]
						{Long.toString(channelId)});
			}

			if (channelRowCursor != null) {
				if (channelRowCursor.moveToFirst()) {
					String streamUrl = channelRowCursor.getString(channelRowCursor
							.getColumnIndex("url"));
				}
				channelRowCursor.close();
			}

			PlayAction.resolveChannelUrlRedirect(context, channelId, new PlayAction.ChannelUrlRedirectCallback() {
				@Override
				public void onResolve(String url) {
					// A null URL from the resolver is ignored.
					if (url != null) {
						if (isStreamServerReachConfirmed) {
							playerFragment.setStreamData(url, channelId, true);
						} else {
							ServerUrlReachChecker serverUrlReachChecker = new ServerUrlReachChecker();
							serverUrlReachChecker.execute(url);
						}
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		BusProvider.unregister(this);
		super.onStop();
	}

	/**
	 * ArchiveListFragment reads channelId from these extras and compares it with the channel it
	 * showed last.
	 */
	public void onArchiveButtonClicked(String nameChannel)
    {
        Intent intent = new Intent(context, ArchiveListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("nameChannel", nameChannel);
        bundle.putInt("channelId", channelId);

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

	/**
	 * Inner class, so it reads the fragment's context, playerFragment and channelId. url is saved
	 * in doInBackground because onPostExecute receives only the result.
	 */
	private class ServerUrlReachChecker extends AsyncTask<String, Void, Boolean> {

		private String url;

		@Override
		protected Boolean doInBackground(String[] params) {
			url = params[0];
			return Connectivity.isServerReachable(context, url);
		}

		@Override
		protected void onPostExecute(Boolean isServerAvailable) {
			if (isServerAvailable) {
				isStreamServerReachConfirmed = true;
				playerFragment.setStreamData(url, channelId, true);
			} else {
				// getString needs an attached fragment, so the toast is skipped once it is
				// detached.
				if(isAdded()) {
					AppUtils.showMainLoopToast(context, getString(R.string.checkStreamUrlReachableFailed), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
				}
			}
		}
	}
}
