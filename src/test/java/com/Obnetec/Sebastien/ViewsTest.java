/*
 * Robolectric tests that check three custom views on a simulated Android runtime. The column grid
 * manager is expected to keep its group count until layout and then derive the span count from the
 * measured width. The checkbox preference must let its title wrap once bound. The tintable image
 * view must build its color filter from an attribute or a state list, and drop it when given null.
 */
package com.Obnetec.Sebastien;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void gridColumnsFollowTheViewWidthOnceLaidOut()
	{
		// setup() drives the activity through create, start and resume, so setContentView attaches
		// to a live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		// The 2 passed here is the group count that the first assertion expects before any layout.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		// Attached but not laid out: the group count stays.
		assertEquals(2, manager.getSpanCount());
		// Idling the main looper runs the pending layout pass; without it the span count would
		// still read 2.
		shadowOf(Looper.getMainLooper()).idle();
		// Grid width 1080 over 2 groups gives cells of 540; 1600 / 3 = 533 is the closest.
		assertEquals(3, manager.getSpanCount());
		// Attached again, it computes from the group count, not from the last result.
		((ViewGroup) view.getParent()).removeView(view);
		activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		// No looper idle comes before this assertion, so it checks the count right after
		// re-attaching.
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void checkboxPreferenceTitleWraps()
	{
		CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
		preference.setTitle("A title long enough to need a second line");
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(android.support.v7.preference.R.layout.preference, null);
		TextView title = view.findViewById(android.R.id.title);
		// Forcing single-line first proves that binding changed it, rather than the layout's
		// default.
		title.setSingleLine(true);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertFalse(title.isSingleLine());
	}

	@Test
	public void imageTintComesFromItsAttributeFollowsStatesAndClears()
	{
		// The attribute set built in code gives tintColor as opaque red, and the expected filter
		// uses SRC_IN as the default mode.
		TintableImageView image = new TintableImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ffff0000").build());
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), image.getColorFilter());

		// The first matching state set wins: pressed gives blue, and the empty set matches any
		// state, giving green.
		image.setTint(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.BLUE, Color.GREEN}), PorterDuff.Mode.MULTIPLY);
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), image.getColorFilter());
		image.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), image.getColorFilter());

		// A null list clears the filter whatever mode is passed.
		image.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(image.getColorFilter());
	}
}
