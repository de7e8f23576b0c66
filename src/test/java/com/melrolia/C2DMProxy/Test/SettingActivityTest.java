package com.melrolia.C2DMProxy.Test;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.C2DMProxy.AndroidHost;
import com.melrolia.C2DMProxy_Infocus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	@After
	public void tearDown()
	{
		AndroidHost.Reset();
	}

	@Test
	public void launcherOpensWithItsButtonsAndTheDeviceID() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AndroidHost.App().getPackageName());
		ResolveInfo objInfo = AndroidHost.App().getPackageManager().queryIntentActivities(intent, 0).get(0);
		Activity objActivity = Robolectric.buildActivity(Class.forName(objInfo.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

		assertEquals(SettingActivity.class, objActivity.getClass());
		assertEquals(objActivity.getString(R.string.register), ((Button) objActivity.findViewById(R.id.btnRegister)).getText().toString());
		assertEquals(objActivity.getString(R.string.send_test_message), ((Button) objActivity.findViewById(R.id.btnSendTestMessage)).getText().toString());
		String strID = Settings.Secure.getString(objActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		TextView objDeviceID = (TextView) objActivity.findViewById(R.id.txtDeviceID);
		assertEquals(objActivity.getString(R.string.android_id) + ": " + (strID == null ? "" : strID.toUpperCase()), objDeviceID.getText().toString());
	}
}
