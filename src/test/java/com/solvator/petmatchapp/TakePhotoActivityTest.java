/*
 * Exercises the camera screen, TakePhotoActivity, as PetMatchHost launches it with a back and a
 * front camera and with its surfaces, covering the first-run tutorial and timed prompt, the flash
 * and camera toggles, the chosen picture sizes, orientation snapping with the rotation applied to
 * the shot, and picking from the album. CameraStandIn returns the JPEG that setPicture stored, and
 * since that value is static it stays in place for later clicks. next() takes each Intent the
 * activity started. The tests read and drive the fields camera, orientation,
 * myOrientationEventListener and surfaceHolder directly.
 */
package com.solvator.petmatchapp;

import static com.solvator.petmatchapp.TestSupport.jpeg;
import static com.solvator.petmatchapp.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.solvator.petmatchapp.view.TutorialDialog;
import com.solvator.services.utils.ImageUtils;
import com.solvator.stubs.CameraStandIn;
import com.solvator.stubs.PetMatchHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

	@Test
	public void startShowsTutorialThenCameraPromptForFiveSeconds() throws Exception {
		// The cast holds only if the manifest's launcher activity is TakePhotoActivity.
		TakePhotoActivity activity = (TakePhotoActivity) PetMatchHost.launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Take photo", ((Button) activity.findViewById(R.id.takePhotoButton)).getText().toString());
		assertEquals("Photo library", ((Button) activity.findViewById(R.id.userPhotoButton)).getText().toString());
		assertEquals("Gallery", ((Button) activity.findViewById(R.id.galleryButton)).getText().toString());
		View prompt = activity.findViewById(R.id.cameraPromptImage);
		// The activity adds the tutorial under the empty tag, so that is the tag used to find it.
		TutorialDialog tutorial = (TutorialDialog) activity.getSupportFragmentManager().findFragmentByTag("");
		assertTrue(tutorial.getDialog().isShowing());
		assertEquals(View.GONE, prompt.getVisibility());

		// Clicking the view of the tutorial's first child fragment shows the prompt, and five
		// seconds of looper time hide it again.
		tutorial.getChildFragmentManager().getFragments().get(0).getView().performClick();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, prompt.getVisibility());

		// Not the first run any more: the prompt comes at once.
		TakePhotoActivity again = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.cameraPromptImage).getVisibility());
		assertNull(again.getSupportFragmentManager().findFragmentByTag(""));
	}

	@Test
	public void flashCyclesCameraTogglesAndShutterOpensRotatedResult() throws Exception {
		Activity activity = PetMatchHost.launch();
		// The 320x470 surface takes the sizes whose height is nearest its width, and the camera has them.
		Camera.Parameters applied = ((TakePhotoActivity) activity).camera.getParameters();
		assertEquals(240, applied.getPreviewSize().height);
		assertEquals(240, applied.getPictureSize().height);
		Button flash = activity.findViewById(R.id.changeFlashButton);
		Button camera = activity.findViewById(R.id.changeCameraButton);
		// Flash cycles Off, Auto, On and back to Off. The camera button toggles between Front and
		// Back, ending on Back.
		assertEquals("Off", flash.getText());
		flash.performClick();
		assertEquals("Auto", flash.getText());
		flash.performClick();
		assertEquals("On", flash.getText());
		flash.performClick();
		assertEquals("Off", flash.getText());
		camera.performClick();
		assertEquals("Front", camera.getText());
		camera.performClick();
		assertEquals("Back", camera.getText());

		// The picture is 40x20, with red columns 0 to 19 and blue columns 20 to 39.
		CameraStandIn.setPicture(jpeg(40, 20, Color.RED, Color.BLUE));
		activity.findViewById(R.id.takePhotoButton).performClick();
		Intent result = next(activity);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("album", result.getStringExtra("imageSource"));
		Bitmap rotated = ImageUtils.getBitmap(result.getByteArrayExtra("imageByteArray"));
		// Turned a quarter clockwise: the red left half is now on top.
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		assertTrue(Color.red(rotated.getPixel(10, 5)) > 200);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orientationSnapsToQuarterTurnsAndFrontCameraMirrorsTheRotation() throws Exception {
		TakePhotoActivity activity = (TakePhotoActivity) PetMatchHost.launch();
		// Each pair is {sensor degrees, expected orientation}: 135 stays 90 while 136 becomes 180,
		// 225 stays 180, 315 stays 270 and 316 wraps to 0. -1, the listener's unknown value,
		// leaves orientation at 0, which the previous step had already set.
		int[][] snaps = { { 100, 90 }, { 135, 90 }, { 136, 180 }, { 225, 180 }, { 300, 270 }, { 315, 270 },
				{ 316, 0 }, { 45, 0 }, { 20, 0 }, { -1, 0 } };
		for (int[] snap : snaps) {
			activity.myOrientationEventListener.onOrientationChanged(snap[0]);
			assertEquals("degrees " + snap[0], snap[1], activity.orientation);
		}

		// Upright on the front camera: 0 + 90 mirrored is 270, so the red left half ends at the bottom.
		activity.myOrientationEventListener.onOrientationChanged(0);
		activity.findViewById(R.id.changeCameraButton).performClick();
		CameraStandIn.setPicture(jpeg(40, 20, Color.RED, Color.BLUE));
		activity.findViewById(R.id.takePhotoButton).performClick();
		Bitmap rotated = ImageUtils.getBitmap(next(activity).getByteArrayExtra("imageByteArray"));
		assertEquals(40, rotated.getHeight());
		// Pixel (10, 35) lies in the bottom rows of the 40-pixel height, where the red half ends
		// after the mirrored turn.
		assertTrue(Color.red(rotated.getPixel(10, 35)) > 200);

		// A new surface, as after leaving the screen on the front camera, starts on the back one: no mirroring.
		TakePhotoActivity back = (TakePhotoActivity) PetMatchHost.launch();
		back.findViewById(R.id.changeCameraButton).performClick();
		// Destroying and recreating the surface, then reporting its size, runs the surface setup
		// again; per the assertion below, it is back on the rear camera even though the button
		// chose front. No setPicture is needed, because the static picture set earlier is still
		// there.
		back.surfaceDestroyed(back.surfaceHolder);
		back.surfaceCreated(back.surfaceHolder);
		back.surfaceChanged(back.surfaceHolder, PixelFormat.RGBA_8888, 480, 640);
		back.findViewById(R.id.takePhotoButton).performClick();
		rotated = ImageUtils.getBitmap(next(back).getByteArrayExtra("imageByteArray"));
		assertTrue(Color.red(rotated.getPixel(10, 5)) > 200);
	}

	@Test
	public void albumPhotoIsReadThroughTheContentResolverAndSearched() throws Exception {
		Activity activity = PetMatchHost.launch();
		// The album button asks for ACTION_PICK over external media images.
		activity.findViewById(R.id.userPhotoButton).performClick();
		Intent picker = next(activity);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The resolver can now serve the picked URI, and receiveResult delivers it with RESULT_OK
		// as the picker's answer.
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(TestSupport.GREY)));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
		Intent search = next(activity);
		// The search carries only the URI and orientation 0, with no bytes, so ResultActivity must
		// read the image through the resolver.
		assertEquals(photo.toString(), search.getStringExtra("imageUri"));
		assertEquals(0, search.getIntExtra("imageOrientation", -1));
		assertNull(search.getByteArrayExtra("imageByteArray"));

		ResultActivity result = TestSupport.searched(Robolectric.buildActivity(ResultActivity.class, search).setup().get());
		assertEquals(View.VISIBLE, result.findViewById(R.id.gridView).getVisibility());
		assertTrue(((android.widget.AdapterView<?>) result.findViewById(R.id.gridView)).getAdapter().getCount() > 1);
	}
}
