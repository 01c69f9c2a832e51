package com.dranevex.boardat;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.dranevex.boardat.phone.LoginView;
import com.dranevex.boardat.phone.R;
import com.dranevex.boardat.setting.AppSettingUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.CloudStandIn;

/**
 * The README's start command: the cloud stand-in on this machine and MainActivity under Robolectric
 * pointed at it, a picture of the first screen in target/screens/start.png, and the page that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private Hub hub;
	private CloudStandIn cloud;

	@After
	public void tearDown() {
		hub.stop();
		cloud.stop();
	}

	@Test
	public void startShowsTheLandingPageWithItsThreeButtons() throws Exception {
		cloud = CloudStandIn.start(0, 0);
		System.out.println("Cloud stand-in: server_url=" + cloud.serverUrl() + " mqtt_url=" + cloud.mqttUrl());
		hub = Hub.start(cloud.serverUrl(), cloud.mqttUrl(), null);
		// The landing page asks for a tourist account at once; the app then links to MQTT as it.
		hub.await(10000, () -> AppSettingUtil.getLoginInfo() != null && cloud.subscribed(AppSettingUtil.getLoginInfo().userid));
		System.out.println("Tourist account: " + AppSettingUtil.getLoginInfo().email + ", MQTT linked");
		View decor = hub.activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the native graphics mode set on the
		// class is what gives the drawing real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screens/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// hub.top() gives the page now in front, which the assertions below check.
		View page = hub.top();
		System.out.println("Showing: " + page.getClass().getName() + " (BOARD/PAGE/COVER), picture: " + png.getAbsolutePath());

		assertTrue(page instanceof LoginView);
		for (int id : new int[] {R.id.ibt_ksty, R.id.bt_logOn, R.id.bt_ChuangJianZhangHao}) {
			Button button = (Button) page.findViewById(id);
			// A width above 0 shows the button was laid out, not just inflated; isShown also needs
			// every parent to be visible.
			assertTrue(button.isShown() && button.getWidth() > 0 && button.getText().length() > 0);
		}
		assertTrue(png.length() > 0);
	}
}
