/*
 * The start: runs the app in Robolectric, the host here, as a user starts it. It starts the
 * server stand-in, has Robolectric create MainActivity (the app creates and joins the rest), lets
 * the main looper settle, saves a screenshot of the screen (the top activity and any dialog over
 * it) to target/screen.png and prints the texts shown. The app's data is kept in target/app-data
 * between starts. -Dpress=TEXT presses the dialog button of that text (e.g. "I Agree") first.
 *   mvn -q test -Dtest=Launcher [-Dpress="I Agree"]
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norderia.CelebrityMatchup.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	private static final File DATA = new File("target/app-data");

	@Test
	public void start() throws Exception
	{
		File dataDir = RuntimeEnvironment.getApplication().getDataDir();
		copy(DATA, dataDir);
		NewMatchServer server = new NewMatchServer(0);
		server.proxyAppTraffic();

		Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String press = System.getProperty("press");
		if (press != null && dialog instanceof AlertDialog)
		{
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
			{
				Button button = ((AlertDialog)dialog).getButton(which);
				if (button != null && press.contentEquals(button.getText()))
				{
					System.out.println("Pressed: " + press);
					button.performClick();
				}
			}
			settle();
		}
		Intent next = Shadows.shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null)
		{
			System.out.println("Started: " + next.getComponent().getShortClassName());
			top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			settle();
		}
		if (dialog != null && !dialog.isShowing())
			dialog = null;
		screenshot(top, dialog, new File("target/screen.png"));
		System.out.println("Screen: " + top.getClass().getSimpleName() + " (target/screen.png)");
		texts(top.getWindow().getDecorView());
		if (dialog != null)
			texts(dialog.getWindow().getDecorView());

		server.stop();
		copy(dataDir, DATA);
	}

	private static void settle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void screenshot(Activity activity, Dialog dialog, File file) throws Exception
	{
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(activity.getWindow().getDecorView(), canvas, w, h, View.MeasureSpec.EXACTLY);
		if (dialog != null)
			draw(dialog.getWindow().getDecorView(), canvas, w, h, View.MeasureSpec.AT_MOST);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void draw(View view, Canvas canvas, int w, int h, int mode)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		canvas.save();
		canvas.translate((w - view.getMeasuredWidth()) / 2f, (h - view.getMeasuredHeight()) / 2f);
		view.draw(canvas);
		canvas.restore();
	}

	private static void texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts(((ViewGroup)view).getChildAt(i));
	}

	private static void copy(File from, File to) throws Exception
	{
		if (!from.exists())
			return;
		try (Stream<Path> files = Files.walk(from.toPath()))
		{
			for (Path p : (Iterable<Path>)files::iterator)
			{
				Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
