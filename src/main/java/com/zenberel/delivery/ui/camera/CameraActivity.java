/*
 * Runs a full-screen camera that takes one photo, shows it for the user to accept or retake, and
 * then either writes the JPEG to a temp path the caller chose or encrypts and uploads it. The two
 * static starters build the launching intent, onCreate wires the buttons, and a capture (direct,
 * after the timer, or through the system camera app via onActivityResult) fills resultPhoto and
 * resultData and moves state to DECISION. Accepting runs createImageFile on a background task,
 * which finishes with RESULT_OK and the caller's returnable_data. Three Fotoapparat instances
 * share one CameraView and are swapped by a FotoapparatSwitcher. setState, onStart, onStop and
 * onPause keep the camera and the orientation listener in step with the screen state and the
 * lifecycle.
 */
package com.zenberel.delivery.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.CryptoUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SelectImageUtils;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatSwitcher;
import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.hardware.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.FlashSelectors;
import io.fotoapparat.parameter.selector.FocusModeSelectors;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.parameter.selector.SizeSelectors;
import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CameraActivity extends BaseActivity implements OrientationSensor.OnOrientationChangedListener {
	private static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
	/**
	 * Request code that onActivityResult uses to recognise the result coming back from the system
	 * camera app.
	 */
	private static final int TAKE_PICTURE_WITH_STANDARD_CAMERA = 578;

	private static final String EXTRA_SEND_RECIPIENT_PHOTO = "EXTRA_SEND_RECIPIENT_PHOTO";
	private static final String EXTRA_POINT_ID = "EXTRA_POINT_ID";
	private static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID ";
	private static final String EXTRA_RSA_PUBLIC_KEY = "EXTRA_RSA_PUBLIC_KEY";
	private static final String EXTRA_PHOTO_HINT = "EXTRA_PHOTO_HINT";


	/**
	 * TAKE_PICTURE shows the live preview and capture controls; DECISION stops the camera and
	 * shows the captured image with accept and cancel.
	 */
	private enum State {
		TAKE_PICTURE,
		DECISION
	}
	
	private State state = State.TAKE_PICTURE;
	private View capturePhotoBtn;
	private ImageView switchCameraBtn;
	private ImageView flashBtn;
	private CameraView preview;

	/**
	 * Lens and flash are fixed when an instance is built in createFotoapparat, so toggling the
	 * flash or the lens swaps to another instance instead of reconfiguring the current one.
	 */
	private Fotoapparat backFotoapparatNoFlash;
	private Fotoapparat backFotoapparatWithFlash;
	private Fotoapparat frontFotoapparat;

	private FotoapparatSwitcher fotoapparatSwitcher;

	private enum FlashState {
		FLASH_ON,
		FLASH_OFF,
	}

	/**
	 * Chooses which back instance is used; the front instance is always built with flash off,
	 * whatever this value is.
	 */
	private FlashState flashState = FlashState.FLASH_OFF;

	private View photoControls;
	private View decisionControls;
	private View acceptPhoto;
	private View cancelPhoto;
	private TextView photoHint;
	private CameraTimerView cameraTimerView;
	private ImageView resultPreview;
	private ImageView openStandardCameraBtn;

	/**
	 * resultPhoto is the rotated bitmap shown in resultPreview, and resultData holds its bytes,
	 * which are what get saved or uploaded. Each capture overwrites both.
	 */
	private Bitmap resultPhoto;
	private byte[] resultData;

	private OrientationSensor orientationSensor;

	/**
	 * obj must be an Activity or a support Fragment, because getContext casts to one of them; the
	 * intent is started only when obj is an Activity. EXTRA_FILE_PATH carries the temp file that
	 * createImageFile writes on accept, and any failure while building the intent is rethrown
	 * unchecked.
	 */
	public static void startCameraActivityForResult(Object obj, int requestCode,@Nullable String photoHint,@Nullable Intent returnableData) {
		try {
			Intent intent = new Intent(getContext(obj), CameraActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_FILE_PATH, SelectImageUtils.getTempFilePath(getContext(obj)).getAbsolutePath());
			if (photoHint != null) {
				intent.putExtra(EXTRA_PHOTO_HINT, photoHint);
			}
			if (returnableData != null) {
				intent.putExtra("returnable_data", returnableData);
			}
			if (obj instanceof Activity) {
				((Activity)obj).startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Setting EXTRA_SEND_RECIPIENT_PHOTO makes createImageFile encrypt and upload the JPEG instead
	 * of writing a file, so no EXTRA_FILE_PATH is put here. The point id, document id and RSA
	 * public key are read back on accept.
	 */
	public static void startCameraActivityForUploadResult(Object obj, int requestCode,
														   @NonNull String pointId,
														   @NonNull String documentId,
														   @NonNull String RSAPublicKey,
														  @Nullable String photoHint,
														   @Nullable Intent returnableData) {
		Intent intent = new Intent(getContext(obj), CameraActivity.class);
		intent.putExtra(EXTRA_SEND_RECIPIENT_PHOTO, true);

		intent.putExtra(EXTRA_POINT_ID, pointId);
		intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
		intent.putExtra(EXTRA_RSA_PUBLIC_KEY, RSAPublicKey);


		if (returnableData != null) {
			intent.putExtra("returnable_data", returnableData);
		}

		if (photoHint != null) {
			intent.putExtra(EXTRA_PHOTO_HINT, photoHint);
		}

		if (obj instanceof Activity) {
			((Activity)obj).startActivityForResult(intent, requestCode);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		
		capturePhotoBtn = findViewById(R.id.take_picture);
		switchCameraBtn = (ImageView) findViewById(R.id.change_camera);
		flashBtn = (ImageView) findViewById(R.id.flash);
		photoControls = findViewById(R.id.photoControls);
		decisionControls = findViewById(R.id.decisionControls);
		acceptPhoto = findViewById(R.id.photoAccept);
		cancelPhoto = findViewById(R.id.photoCancel);
		photoHint = (TextView) findViewById(R.id.hintTextView);
		cameraTimerView = (CameraTimerView) findViewById(R.id.cameraTimerView);
		preview = (CameraView) findViewById(R.id.cameraPreview);
		resultPreview = (ImageView) findViewById(R.id.resultPreview);
		openStandardCameraBtn = (ImageView) findViewById(R.id.openStandardCamera);

		// Must run before any listener or setupSwitchCameraButton touches fotoapparatSwitcher or
		// the three instances.
		setupFotoapparat();

		capturePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locking before the timer starts keeps a second tap, a camera switch or a flash
				// change out of the countdown; unlockPhotoButton runs in the capture callback or
				// in onPause.
				lockPhotoButton();

				if (cameraTimerView.isTimerActive()) {
					cameraTimerView.startCountdown();
				} else {
					takePicture();
				}
			}
		});

		switchCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		openStandardCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					openStandardCamera();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		flashBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFlashState();
			}
		});
		
		acceptPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createImageFile();
			}
		});

		cancelPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(State.TAKE_PICTURE);
			}
		});

		cameraTimerView.setOnCountdownCompleteListener(new CameraTimerView.OnCountdownCompleteListener() {
			@Override
			public void onCountdownComplete() {
				takePicture();
			}
		});

		flashBtn.setVisibility(View.VISIBLE);
		updateFlashButton();

		// Assumes the intent carries extras, which both starters always put.
		if (getIntent().getExtras().containsKey(EXTRA_PHOTO_HINT)) {
			photoHint.setText(getIntent().getExtras().getString(EXTRA_PHOTO_HINT));
			Log.d("Camera with hint: " + getIntent().getExtras().getString(EXTRA_PHOTO_HINT));
		} else {
			photoHint.setVisibility(View.GONE);
		}

		orientationSensor = new OrientationSensor(this);

		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the live preview asks the current instance to focus.
				fotoapparatSwitcher.getCurrentFotoapparat().autoFocus();
			}
		});

		setupSwitchCameraButton();
		// setState starts the camera only when isResumedLegacy() is true; onStart also starts it
		// whenever the state is TAKE_PICTURE.
		setState(State.TAKE_PICTURE);
	}

	/**
	 * Either branch switches to a back instance, so pressing flash while the front camera is
	 * active also moves to the back camera.
	 */
	private void toggleFlashState() {
		if (flashState == FlashState.FLASH_OFF) {
			flashState = FlashState.FLASH_ON;
			fotoapparatSwitcher.switchTo(backFotoapparatWithFlash);
			updateFlashButton();
		} else if (flashState == FlashState.FLASH_ON) {
			flashState = FlashState.FLASH_OFF;
			fotoapparatSwitcher.switchTo(backFotoapparatNoFlash);
			updateFlashButton();
		}
	}

	private void setupFotoapparat() {
		backFotoapparatNoFlash = createFotoapparat(LensPosition.BACK, false);
		backFotoapparatWithFlash = createFotoapparat(LensPosition.BACK, true);
		frontFotoapparat = createFotoapparat(LensPosition.FRONT, false);

		// Starts on the back instance without flash, which matches the FLASH_OFF default of
		// flashState.
		fotoapparatSwitcher = FotoapparatSwitcher.withDefault(backFotoapparatNoFlash);
	}

	private void switchCamera() {
		if (fotoapparatSwitcher.getCurrentFotoapparat() == frontFotoapparat) {
			// Leaving the front camera returns to the back instance that matches flashState.
			fotoapparatSwitcher.switchTo(flashState == FlashState.FLASH_ON ? backFotoapparatWithFlash : backFotoapparatNoFlash);
		} else {
			fotoapparatSwitcher.switchTo(frontFotoapparat);
		}
	}

	private void setupSwitchCameraButton() {
		switchCameraBtn.setVisibility(canSwitchCameras() ? View.VISIBLE : View.GONE);
	}

	private boolean canSwitchCameras() {
		// Needs both the front lens and the back-with-flash instance to be available before the
		// switch button is shown.
		return frontFotoapparat.isAvailable() && backFotoapparatWithFlash.isAvailable();
	}

	private void takePicture() {
		// The bitmap arrives asynchronously; the callback rotates it, encodes it as JPEG at
		// quality 90 into resultData, shows it and moves to DECISION.
		PhotoResult photoResult = fotoapparatSwitcher.getCurrentFotoapparat().takePicture();
		photoResult.toBitmap().whenAvailable(new PendingResult.Callback<BitmapPhoto>() {
			@Override
			public void onResult(BitmapPhoto result) {
				// To correctly rotate the photo we need to rotate it in opposite direction
				Matrix matrix = new Matrix();
				// Turns the reported rotation back, e.g. rotationDegrees 90 gives postRotate(-90).
				matrix.postRotate(-result.rotationDegrees);
				resultPhoto = Bitmap.createBitmap(result.bitmap, 0, 0, result.bitmap.getWidth(),
						result.bitmap.getHeight(), matrix, true);

				ByteArrayOutputStream streamJpeg = new ByteArrayOutputStream();
				resultPhoto.compress(Bitmap.CompressFormat.JPEG, 90, streamJpeg);
				resultData = streamJpeg.toByteArray();
				Log.e("BYTES COUNT:" + resultData.length);

				resultPreview.setImageBitmap(resultPhoto);
				// Stops the camera and swaps the preview for the captured image before the
				// controls are re-enabled on the next line.
				setState(State.DECISION);

				unlockPhotoButton();
			}
		});
	}

	/**
	 * Every instance draws into the same preview and asks for the smallest size of at least Full
	 * HD area. Flash tries on, then auto, then red-eye, then off. The back lens prefers continuous
	 * focus, while the front lens tries auto focus first and adds macro as a last choice. Camera
	 * errors are shown as a long toast.
	 */
	private Fotoapparat createFotoapparat(LensPosition lensPosition, boolean flash) {
		return Fotoapparat.with(this)
				.into(preview)
				.previewScaleType(ScaleType.CENTER_CROP)
				.photoSize(new FullHDSelector())
				.lensPosition(LensPositionSelectors.lensPosition(lensPosition))
				.flash(flash ?
						Selectors.firstAvailable(
								FlashSelectors.on(),
								FlashSelectors.autoFlash(),
								FlashSelectors.autoRedEye(),
								FlashSelectors.off()
						) :
						FlashSelectors.off()
				)
				.logger(new FotoLogger())
				.focusMode(lensPosition == LensPosition.BACK ?
						Selectors.firstAvailable(
								FocusModeSelectors.continuousFocus(),
								FocusModeSelectors.autoFocus(),
								FocusModeSelectors.edof(),
								FocusModeSelectors.fixed(),
								FocusModeSelectors.infinity()) :
						Selectors.firstAvailable(
								FocusModeSelectors.autoFocus(),
								FocusModeSelectors.continuousFocus(),
								FocusModeSelectors.edof(),
								FocusModeSelectors.fixed(),
								FocusModeSelectors.infinity(),
								FocusModeSelectors.macro()))
				.cameraErrorCallback(new CameraErrorCallback() {
					@Override
					public void onError(CameraException e) {
						Toast.makeText(CameraActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					}
				})
				.build();
	}

	/**
	 * Disables every control that could change or repeat a capture while one is pending;
	 * unlockPhotoButton reverses exactly these calls.
	 */
	private void lockPhotoButton() {
		capturePhotoBtn.setSelected(true);
		capturePhotoBtn.setEnabled(false);
		switchCameraBtn.setEnabled(false);
		flashBtn.setEnabled(false);
		cameraTimerView.setEnabled(false);
		preview.setClickable(false);
	}

	private void unlockPhotoButton() {
		capturePhotoBtn.setSelected(false);
		capturePhotoBtn.setEnabled(true);
		switchCameraBtn.setEnabled(true);
		flashBtn.setEnabled(true);
		cameraTimerView.setEnabled(true);
		preview.setClickable(true);
	}

	private float currentIconAngle = 0;
	private RotateAnimation rotateAnimation;

	/**
	 * Snaps the angle to three targets: within ±3 stays at 0, positive becomes 90 and negative
	 * becomes -90, so 45 gives 90, -10 gives -90 and 2 gives 0. A running animation is cancelled
	 * first so two never drive the same views. currentIconAngle is set to the target at once, so
	 * the next rotation starts from it.
	 */
	private void switchIcons(float screenAngle) {
		float iconAngle;
		if (Math.abs(screenAngle) < 3) {
			iconAngle = 0;
		} else {
			if (screenAngle > 0) {
				iconAngle = 90;
			} else {
				iconAngle = -90;
			}
		}

		List<View> viewsToAnimate = new LinkedList<>();
		viewsToAnimate.add(switchCameraBtn);
		viewsToAnimate.add(flashBtn);
		viewsToAnimate.add(acceptPhoto);
		viewsToAnimate.add(cancelPhoto);
		viewsToAnimate.add(openStandardCameraBtn);
		viewsToAnimate.addAll(cameraTimerView.getViews());

		if (rotateAnimation != null && rotateAnimation.isRunning()) {
			rotateAnimation.cancel();
		}

		rotateAnimation = RotateAnimation.rotateViews(viewsToAnimate, currentIconAngle, iconAngle);

		currentIconAngle = iconAngle;
	}

	@Override
	public void onOrientationChanged(OrientationSensor.Orientation newOrientation) {
		// Portrait always resets the icons to upright, whatever angle the sensor reports.
		if (newOrientation == OrientationSensor.Orientation.PORTRAIT) {
			switchIcons(0);
		} else {
			switchIcons(orientationSensor.getAngle());
		}
	}

	@Override
	public void onBackPressed() {
		// In DECISION, back discards the captured photo and returns to the live preview instead of
		// closing the screen.
		if (state == State.DECISION) {
			setState(State.TAKE_PICTURE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// In DECISION the camera stays stopped, e.g. when returning from the system camera app
		// with a photo already shown.
		if (state == State.TAKE_PICTURE) {
			startFotoapparat();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopFotoapparat();
	}

	/**
	 * Failures are only logged, so a camera that cannot start leaves the screen without a preview
	 * rather than crashing it.
	 */
	private void startFotoapparat() {
		try {
			fotoapparatSwitcher.start();
		} catch (Exception e) {
			Log.d("start fotoapparat exception: " + e.getMessage());
		}
	}

	private void stopFotoapparat() {
		try {
			fotoapparatSwitcher.stop();
		} catch (Exception e) {
			Log.d("stop fotoapparat exception: " + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removeListener and pause calls in onPause, so the listener is registered
		// only while the activity is resumed.
		orientationSensor.getOrientationObserver().addStrongListener(this);
		orientationSensor.resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The system camera writes into the temp file that openStandardCamera passed as
		// EXTRA_OUTPUT; the bytes are read back from that file. If reading fails, the error is
		// logged and the state is left unchanged; any result other than OK returns to the preview.
		if (requestCode == TAKE_PICTURE_WITH_STANDARD_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					File imageFile = SelectImageUtils.getTempFilePath(this);

					resultData = getBytes(imageFile);
					// A file that cannot be read (null bytes) or cannot be decoded both end in the
					// IOException branch.
					resultPhoto = resultData == null ? null : BitmapFactory.decodeByteArray(resultData, 0, resultData.length);
					if (resultPhoto == null) {
						throw new IOException("Cannot read image file");
					}
					resultPreview.setImageBitmap(resultPhoto);

					setState(State.DECISION);
				}  catch (IOException e) {
					Log.e("Cannot save image to file", e);
					Log.sendException("Cannot save image to file", e);
				}
			} else {
				setState(State.TAKE_PICTURE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		orientationSensor.getOrientationObserver().removeListener(this);
		orientationSensor.pause();

		// All capture controls are reset here. Cancelling the countdown keeps a pending timer
		// from taking a picture while paused.
		unlockPhotoButton();

		cameraTimerView.cancelCountdown();
	}
	
	/**
	 * The only place state changes. The camera starts again and the preview is shown only while
	 * resumed.
	 */
	private void setState(State newState) {
		state = newState;
		// Entering DECISION always stops the camera, whether or not the activity is resumed.
		if (state == State.TAKE_PICTURE && isResumedLegacy()) {
			startFotoapparat();
			preview.setVisibility(View.VISIBLE);
			resultPreview.setVisibility(View.GONE);
		}
		if (state == State.DECISION) {
			stopFotoapparat();
			preview.setVisibility(View.GONE);
			resultPreview.setVisibility(View.VISIBLE);
		}

		updateStateVisibility();
	}

	private void updateFlashButton() {
		switch (flashState) {
			case FLASH_OFF:
				flashBtn.setImageResource(R.drawable.ic_flash_off_white);
				break;
			case FLASH_ON:
				flashBtn.setImageResource(R.drawable.ic_flash_on_white);
				break;
		}
	}

	/**
	 * Visibility follows only state; both branches set all four controls, so nothing from the
	 * previous state is left showing.
	 */
	private void updateStateVisibility() {
		switch (state) {
			case TAKE_PICTURE:
				decisionControls.setVisibility(View.GONE);
				photoControls.setVisibility(View.VISIBLE);

				photoHint.setVisibility(View.VISIBLE);
				cameraTimerView.setVisibility(View.VISIBLE);
				break;
			case DECISION:
				decisionControls.setVisibility(View.VISIBLE);
				photoControls.setVisibility(View.GONE);

				photoHint.setVisibility(View.GONE);
				cameraTimerView.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Shows a progress dialog, saves or uploads resultData on a background thread, then either
	 * finishes with RESULT_OK and the caller's returnable_data (null if none was passed) or shows
	 * an error and stays in DECISION for another try.
	 */
	private void createImageFile() {
		new AsyncTask<Void, Void, Boolean>() {
			DProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = DProgressDialog.newInstance(CameraActivity.this,
						getResources().getString(R.string.please_wait), getResources().getString(R.string.saving));
				progress.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Upload path: a fresh AES key is made for each photo and encrypts the JPEG.
					// The AES key is encrypted with the caller's RSA public key, and it and the
					// init vector travel Base64-encoded as form params, while the ciphertext goes
					// as a multipart part.
					boolean sendRecipientPhoto = getIntent().getBooleanExtra(EXTRA_SEND_RECIPIENT_PHOTO, false);
					if (sendRecipientPhoto) {
						byte[] fileBytes = resultData;
						String publicKey = getIntent().getStringExtra(EXTRA_RSA_PUBLIC_KEY);
						String pointId = getIntent().getStringExtra(EXTRA_POINT_ID);
						String documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);

						try {
							SecretKeySpec aesKey = CryptoUtils.generateEncryptoFileKey();
							String encryptedKey = Base64.encodeToString(CryptoUtils.encryptKey(publicKey, aesKey.getEncoded()), Base64.DEFAULT);

							CryptoUtils.EncryptedFileWithInitVector encryptedResult = CryptoUtils.encryptFile(aesKey, fileBytes);
							String initVector = Base64.encodeToString(encryptedResult.getInitVector(), Base64.DEFAULT);
							byte[] encryptedFile = encryptedResult.getFile();

							Request request = new Request(Consts.Methods.UPLOAD_RECIPIENT_DOCUMENT);
							request.setUser(AuthorizationManager.getInstance().getCurrentUser());

							request.addPart(new Request.BlobPartDescription("document", encryptedFile, "multipart/form-data", "document_filename"));

							request.addParam("point_id", pointId);
							request.addParam("recipient_document_id", documentId);
							request.addParam("initialization_vector", initVector);
							request.addParam("aes_key", encryptedKey);

							// The outcome is whatever isSuccessful reports for the server
							// response; any exception while encrypting or sending also counts as
							// failure.
							return Server.sendRequest(request).isSuccessful();
						} catch (Exception e) {
							Log.e("SERVER: Cannot upload image", e);
							Log.sendException("SERVER: Cannot upload image " + getClass().getSimpleName(), e);
							return false;
						}
					} else {
						// Local path writes the JPEG to the file the caller chose. saveImageToFile
						// logs its own failures and rethrows them unchecked.
						String fileName = getIntent().getExtras().getString(CameraActivity.EXTRA_FILE_PATH);
						saveImageToFile(resultData, fileName);
					}
				} catch (Exception e) {
					Log.e("Couldn't accept image", e);
					Log.sendException("Couldn't accept image", e);
					return false;
				}

				// Reached only by the local path after saveImageToFile returns without throwing.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				progress.dismiss();
				if (success) {
					Intent data = getIntent().getParcelableExtra("returnable_data");
					setResult(Activity.RESULT_OK, data);
					finish();
				} else {
					MessageBox.show(R.string.error, R.string.photo_cannot_use_camera, Icon.WARNING);
				}
			}
		}.execute();
	}

	/**
	 * Reads the whole file with a single read call into a buffer sized from length cast to int;
	 * returns null if the file cannot be opened or read.
	 */
	private byte[] getBytes(File f) {
		int size = (int)f.length();
		byte[] myByteArray = new byte [size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
			buf.read(myByteArray, 0, myByteArray.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return myByteArray;
	}

	/**
	 * Failures are logged, then rethrown unchecked so the caller's catch turns them into a false
	 * result; the stream is closed in finally whether or not the write succeeded.
	 */
	private void saveImageToFile(byte[] image, String fileName) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			out.write(image);
		} catch (Exception e) {
			Log.e("Cannot save image to file", e);
			Log.sendException("Cannot save image to file", e);
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {	}
			}
		}
	}

	/**
	 * Anything other than an Activity is cast to a support Fragment, so other types raise
	 * ClassCastException.
	 */
	private static Context getContext(Object obj) {
		return obj instanceof Activity ? (Activity)obj : ((Fragment)obj).getActivity();
	}

	public OrientationSensor getOrientationSensor() {
		return orientationSensor;
	}

	/**
	 * Asks the user to confirm before leaving for the system camera app. If the temp path cannot
	 * be made, the capture intent is still started, just without EXTRA_OUTPUT.
	 */
	private void openStandardCamera() throws IOException {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(R.string.open_standard_camera_title);
		builder.setMessage(R.string.open_standard_camera_message);
		final CameraActivity activity = this;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(SelectImageUtils.getTempFilePath(activity)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				startActivityForResult(intent, TAKE_PICTURE_WITH_STANDARD_CAMERA);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Sorts sizes by width ascending (Collections.sort is stable, so equal widths keep their input
	 * order) and returns the first whose area reaches 1920*1080 = 2,073,600. For example, with
	 * 1280x720 (921,600) and 1920x1080 available, 1920x1080 is chosen. If no size reaches that
	 * area, the biggest size is used.
	 */
	private static class FullHDSelector implements SelectorFunction<Collection<Size>, Size> {
		private final int FullHDArea = 1920 * 1080;
		@Override
		public Size select(Collection<Size> availableSizes) {
			final ArrayList<Size> sizes = new ArrayList<>(availableSizes);
			Collections.sort(sizes, new Comparator<Size>() {
				@Override
				public int compare(Size a, Size b) {
					return a.width > b.width ? 1
							: a.width < b.width ? -1
							: 0;
				}
			});
			for (Size s : sizes) {
				Log.d(s.toString());
			}

			// Smallest (by width) size covering at least the Full HD area
			for (Size s: sizes) {
				if (s.height * s.width >= FullHDArea) {
					Log.d("Selected size: " + s.toString());
					return s;
				}
			}
			return SizeSelectors.biggestSize().select(availableSizes);
		}
	}

	/**
	 * Routes the camera library's log lines to the app log under the "PHOTO" tag.
	 */
	private static class FotoLogger implements Logger {
		@Override
		public void log(final String s) {
			Log.d("PHOTO", s);
		}
	}
}
