/*
 * Stand-in for the tab hosting that Robolectric lacks (registered for every run in
 * robolectric.properties). Robolectric's own shadows of TabHost, TabHost.TabSpec, TabActivity and
 * ActivityGroup fake tab hosting; the shadows here implement nothing, so the real framework code
 * runs. The real LocalActivityManager can't launch an activity under Robolectric: its shadow
 * builds each tab's activity through Robolectric and, as the real one does in single mode, keeps
 * it by id (its window, contained in the host's, without a background of its own), pauses the
 * tab left, resumes the tab shown, and follows the host's pause and resume.
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

public class TabHosting
{
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends DialogRemoval {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends DialogRemoval {}

	@Implements(LocalActivityManager.class)
	public static class TabActivityManager
	{
		private final Map<String, ActivityController<? extends Activity>> mActivities = new HashMap<>();
		private ActivityController<? extends Activity> mCurrent;
		private boolean mResumed;

		@Implementation
		@SuppressWarnings("unchecked")
		public Window startActivity(String id, Intent intent) throws ClassNotFoundException
		{
			ActivityController<? extends Activity> c = mActivities.get(id);
			if (c == null)
			{
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
				// A tab's window is contained in the host's, so it gets no background of its own
				c.get().getWindow().setBackgroundDrawable(null);
				mActivities.put(id, c);
			}
			if (c != mCurrent)
			{
				if (mResumed && mCurrent != null)
					mCurrent.pause();
				mCurrent = c;
				if (mResumed)
					c.resume();
			}
			return c.get().getWindow();
		}

		@Implementation
		public void dispatchResume()
		{
			mResumed = true;
			if (mCurrent != null)
				mCurrent.resume();
		}

		@Implementation
		public void dispatchPause(boolean finishing)
		{
			mResumed = false;
			if (mCurrent != null)
				mCurrent.pause();
		}

		@Implementation
		public Activity getCurrentActivity()
		{
			return mCurrent == null ? null : mCurrent.get();
		}

		@Implementation
		public Activity getActivity(String id)
		{
			return mActivities.containsKey(id) ? mActivities.get(id).get() : null;
		}
	}
}
