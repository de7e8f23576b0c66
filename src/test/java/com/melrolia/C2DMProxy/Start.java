/*
 * Boots the app the way a device would, opens its launcher screen and dumps that screen for a
 * person to look at. start first calls AndroidHost.UseServer and delivers BOOT_COMPLETED. It then
 * picks the activity from the package manager's launcher entries rather than naming it directly,
 * so the manifest decides what opens. After AndroidHost.Run, the visible texts are printed, the
 * decor view is drawn into target/start.png and the host is reset.
 */
package com.melrolia.C2DMProxy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the Application (made by Robolectric), BOOT_COMPLETED, then the
 * launcher entry of SettingActivity; prints the screen's texts and writes target/start.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		AndroidHost.UseServer();
		AndroidHost.Broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AndroidHost.App().getPackageName());
		// get() throws when no launcher entry names SettingActivity, so a manifest without that
		// entry stops the run here.
		ResolveInfo objInfo = AndroidHost.App().getPackageManager().queryIntentActivities(intent, 0).stream()
				.filter(objEntry -> objEntry.activityInfo.name.equals(com.melrolia.C2DMProxy.Test.SettingActivity.class.getName())).findFirst().get();
		Activity objActivity = Robolectric.buildActivity(Class.forName(objInfo.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		AndroidHost.Run();

		View objRoot = objActivity.getWindow().getDecorView();
		System.out.println("== " + objActivity.getTitle());
		PrintTexts(objRoot);

		// createBitmap rejects a zero width or height, so this depends on setup having laid out
		// the window; NATIVE graphics mode is what makes draw put real pixels into the bitmap.
		Bitmap objBitmap = Bitmap.createBitmap(objRoot.getWidth(), objRoot.getHeight(), Bitmap.Config.ARGB_8888);
		objRoot.draw(new Canvas(objBitmap));
		File objFile = new File("target/start.png");
		try (FileOutputStream objOut = new FileOutputStream(objFile))
		{
			objBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOut);
		}
		System.out.println("== screen written to " + objFile.getAbsolutePath());
		AndroidHost.Reset();
	}

	private static void PrintTexts(View objView)
	{
		// Walks the tree depth first, and Buttons are TextViews, so their labels print too. Only
		// the view's own visibility is checked, so a visible text inside a hidden parent still
		// prints.
		if (objView instanceof TextView && objView.getVisibility() == View.VISIBLE)
		{
			System.out.println(((TextView) objView).getText());
		}
		if (objView instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) objView).getChildCount(); i++)
			{
				PrintTexts(((ViewGroup) objView).getChildAt(i));
			}
		}
	}
}
