/*
 * Stand-in for the camera device: Robolectric's camera hands takePicture an empty byte array, so
 * this shadow of android.hardware.Camera hands the JPEG callback the picture that the run or the
 * test has set. As a device does, it hands out a copy of the parameters, which count only once
 * setParameters applies them. It is applied to every run through robolectric.properties.
 */
package com.solvator.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	private static byte[] picture;

	@RealObject
	private Camera camera;

	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
		copy.unflatten(super.getParameters().flatten());
		return copy;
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
