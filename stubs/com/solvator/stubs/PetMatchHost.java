/*
 * Starts PetMatch in its host here, Robolectric, as a device would: the vendor stand-in server, a
 * back and a front camera, the manifest's launcher activity, and a surface for each SurfaceView.
 * Run as the README says; it prints the screen that the launcher shows.
 */
package com.solvator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PetMatchHost {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PetMatch is showing " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
	}

	/** Starts the server and the cameras, then the launcher activity with its surfaces. */
	public static Activity launch() throws Exception {
		VendorServer.start();
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		giveSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	private static void giveSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				// Unlike a device, which reports each surface's own format and size, every
				// callback here gets RGBA_8888 at 480x640 right after setup, whatever the view's
				// measured size.
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			giveSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void print(View view, String indent) {
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + (view.isShown() ? ", shown" : ", hidden")
					+ (view instanceof TextView ? ", \"" + ((TextView) view).getText() + "\"" : "") + ")");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
