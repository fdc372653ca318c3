/*
 * Stand-in for what Robolectric's ShadowActivity lacks (registered for every run in
 * robolectric.properties): on the platform, Activity.removeDialog dismisses the managed dialog
 * before forgetting it; Robolectric's only forgets it, leaving it on screen.
 */
package host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class DialogRemoval extends ShadowActivity
{
	@Override
	@Implementation
	protected void removeDialog(int id)
	{
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			dialog.dismiss();
		super.removeDialog(id);
	}
}
