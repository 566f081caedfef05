/*
 * Stand-in for the camera device: Robolectric's camera hands takePicture an empty byte array, so
 * this shadow of android.hardware.Camera hands the JPEG callback the picture that the run or the
 * test has set. It is applied to every run through robolectric.properties.
 */
package com.solvator.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	private static byte[] picture;

	@RealObject
	private Camera camera;

	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, camera);
		}
	}
}
