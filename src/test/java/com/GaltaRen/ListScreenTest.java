package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	@Test
	public void explore() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		ListView list = activity.getListView();
		System.out.println("adapter " + list.getAdapter() + " count " + list.getCount() + " children " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.row_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.row_status)).getText() + " | " + row.findViewById(R.id.row_current).getVisibility());
		}
		System.out.println("cache " + activity.audioCache + " service " + activity.audioService);
		View row = list.getChildAt(1);
		boolean r = list.showContextMenuForChild(row);
		System.out.println("long " + r);
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d);
		if (d instanceof AlertDialog) {
			ListView items = ((AlertDialog) d).getListView();
			for (int i = 0; i < items.getCount(); i++) System.out.println(" item " + items.getAdapter().getItem(i));
		}
	}
}
