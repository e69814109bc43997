/*
 * Collects a vehicle's registration plate, region and registration document photo, then sends them
 * to the server to add a new vehicle or to edit the activity's current one. onCreateView reads the
 * required TransportType argument and wires the buttons. When the activity already has a vehicle,
 * it also prefills the fields and the photo. The photo comes from the camera or the gallery
 * through showUploadPhotoDialog and onActivityResult. It is kept in the shared photo field, which
 * TransportRequest attaches when Next is pressed, while a TextWatcher restricts plate input as it
 * is typed.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TransportType;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.Vehicle;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.camera.CameraActivity;
import com.zenberel.utils.BitmapUtils;
import com.zenberel.utils.CameraUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.PicassoExtened;
import com.zenberel.utils.SelectImageUtils;
import com.squareup.picasso.Callback;

import java.io.IOException;

public class SelectTransportNumberFragment extends BaseTransportFragment {

    private static final String ARGS_TRANSPORT_TYPE = "ARGS_TRANSPORT_TYPE";
    private TransportType transportType;
    private EditText number, region;
    private View imageContainer, selectContainer;
    private ImageView selectImageView, previewImage;
    private static final int REGISTRATION_LICENSE_TAKE_PHOTO_REQUEST_CODE = 1023;
    private static final int REGISTRATION_LICENSE_GET_FROM_GALLERY_REQUEST_CODE = 1024;
    /**
     * Shared by the Picasso callback, onActivityResult and TransportRequest; while it is null, no
     * document image is uploaded.
     */
    Bitmap photo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.select_transport_number_fragment, container, false);
        transportType = (TransportType) getArguments().getSerializable(ARGS_TRANSPORT_TYPE);
        if(transportType == null){
            // The type is required because TransportRequest reads its name, volume, tonnage and
            // id.
            throw new RuntimeException("Fragment must have args \"ARGS_TRANSPORT_TYPE\"");
        }
        number = (EditText) root.findViewById(R.id.inputNumber);
        region = (EditText) root.findViewById(R.id.inputRegion);
        TextView title = (TextView) root.findViewById(R.id.titleView);
        Button backButton = (Button) root.findViewById(R.id.backButton);
        Button nextButton = (Button) root.findViewById(R.id.nextButton);
        imageContainer = root.findViewById(R.id.imageContainer);
        selectContainer = root.findViewById(R.id.selectContainer);
        selectImageView = (ImageView) root.findViewById(R.id.selectImageView);
        previewImage = (ImageView) root.findViewById(R.id.previewImage);

        // AllCaps uppercases typed letters before numberFormat checks them against its allowed
        // set.
        number.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        number.addTextChangedListener(numberFormat);
        title.setText(R.string.upload_auto_registration);
        View documentView = root.findViewById(R.id.documentView);
        documentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadPhotoDialog();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is built on each tap because an AsyncTask instance can be executed
                // only once.
                new TransportRequest().execute();
            }
        });
        // A non-null current vehicle means editing, so the plate, region and stored document image
        // are preloaded.
        Vehicle currentTransport = ((SelectTransportActivity) getActivity()).getCurrentTransport();
        if(currentTransport != null) {
            number.setText(currentTransport.getRegistrationPlate());
            region.setText(currentTransport.getRegion());
            PicassoExtened.with(getActivity(), AuthorizationManager.getInstance().getCurrentUser()).load(Consts.Methods.IMAGE_VEHICLE_REGISTRATION.getUrl() + "?vehicle_id=" + currentTransport.getId())
                    .into(previewImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Keeping the downloaded bitmap in photo means an edit resends the
                            // existing image unless the user picks another one.
                            photo = ((BitmapDrawable) previewImage.getDrawable()).getBitmap();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
        return root;
    }

    private void showUploadPhotoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.photo_source_title);
        // Passing -1 leaves no item preselected; index 0 is the camera and 1 is the gallery,
        // matching the switch below.
        builder.setSingleChoiceItems(new String[]{
                getString(R.string.photo_source_camera), getString(R.string.photo_source_gallery)
        }, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                switch (i) {
                    case 0:
                        CameraActivity.startCameraActivityForResult(getActivity(), REGISTRATION_LICENSE_TAKE_PHOTO_REQUEST_CODE, null, null);
                        break;
                    case 1:
                        intent = CameraUtils.getPickFromGalleryIntent(getActivity(), false);
                        getActivity().startActivityForResult(intent, REGISTRATION_LICENSE_GET_FROM_GALLERY_REQUEST_CODE);
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (requestCode == REGISTRATION_LICENSE_TAKE_PHOTO_REQUEST_CODE)
        {
            try
            {
                // The camera result is read from the temp file path and decoded into photo.
                photo = CameraUtils.decodePhotoFile(CameraUtils.getTempFilePath(getActivity()));
            }
            catch (IOException e)
            {
                // On failure the method returns early, leaving the previous photo and preview as
                // they were.
                Log.e("Не смог сделать фото", e);
                MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
                return;
            }
        }
        else if (requestCode == REGISTRATION_LICENSE_GET_FROM_GALLERY_REQUEST_CODE)
        {
            try
            {
                Uri fileUri = data.getData();
                // The gallery item is copied into the same temp file the camera uses, so both
                // sources are decoded from one place.
                SelectImageUtils.copyMediaFileToTempFile(getActivity(), fileUri);
                photo = CameraUtils.decodePhotoFile(CameraUtils.getTempFilePath(getActivity()));
            }
            catch (Exception e)
            {
                Log.e("Не смог выбрать фото", e);
                MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
                return;
            }
        }
        // Reached for any request code that did not fail, including unhandled codes, which simply
        // redisplay the current photo.
        previewImage.setImageBitmap(photo);
    }

    // Plate input: one letter, three digits, two letters; only letters shared by Latin and Cyrillic are allowed.
    private TextWatcher numberFormat = new TextWatcher() {
        String availableNumber = "0123456789";
        String availableLetters = "ABEKMHOPCTYXabekmhopctyxАВЕКМНОРСТУХавекмнорстух";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() == 0) return;
            // The allowed set depends on the length after the edit: length 1 allows letters,
            // lengths 2 to 4 allow digits, lengths 5 and 6 allow letters, and beyond 6 the empty
            // set rejects everything. Typing A123BC passes every step and reaches length 6.
            String availableSymbols = "";
            if (editable.length() == 1) {
                availableSymbols = availableLetters;
            } else if (editable.length() < 5) {
                availableSymbols = availableNumber;
            } else if (editable.length() < 7) {
                availableSymbols = availableLetters;
            }
            // Only the last character is checked. A rejected one is deleted, and that deletion
            // re-enters this watcher with the shorter text, whose last character was already
            // accepted.
            if (!availableSymbols.contains(editable.subSequence(editable.length() - 1, editable.length())) ||
                    editable.length() > 10) {
                editable.replace(editable.length() - 1, editable.length(), "");
            }
            // At the full six characters, focus moves on to the region field.
            if (editable.length() == 6) {
                region.requestFocus();
            }
        }
    };

    public static void startFragment(FragmentActivity activity, TransportType transportType) {
        Fragment fragment = new SelectTransportNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TRANSPORT_TYPE, transportType);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack("SELECT_TRANSPORT_ACTIVITY_BACK_STACK")
                .commit();
    }

    /**
     * Sends the add or edit request in four stages. The constructor picks the server method, and
     * onPreExecute validates and fills the parameters on the UI thread. doInBackground attaches
     * the photo and sends the request, and onPostExecute reports the outcome.
     */
    private class TransportRequest extends AsyncTask<Void, Void, Response> {

        DProgressDialog progressDialog;
        /**
         * Set only by onPreExecute after validation; doInBackground sends nothing while it is
         * false.
         */
        boolean isValid = false;
        Request request;
        Vehicle curTransport;

        /**
         * Runs when the task is created on the UI thread. With a current vehicle it uses
         * EDIT_VEHICLE and passes that vehicle's id; otherwise it uses ADD_VEHICLE.
         */
        TransportRequest() {
            SelectTransportActivity activity = (SelectTransportActivity) getActivity();
            curTransport = activity.getCurrentTransport();
            if (curTransport != null) {
                request = new Request(Consts.Methods.EDIT_VEHICLE);
                request.addParam("id", curTransport.getId());
            } else {
                request = new Request(Consts.Methods.ADD_VEHICLE);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DProgressDialog.show(getActivity(), null, getString(R.string.please_wait));
            // An empty plate leaves isValid false, so doInBackground returns null and
            // onPostExecute takes the failure branch.
            if (number.length() == 0) {
                MessageBox.show(R.string.error, R.string.transport_number_note);
            } else {
                User user = AuthorizationManager.getInstance().getCurrentUser();
                request.setHttpMethod("POST");
                request.setUser(user);
                request.addParam("name", transportType.getName());
                request.addParam("volume_m3", transportType.getVolume());
                request.addParam("tonnage_kg", transportType.getTonnage());
                request.addParam("registration_plate", number.getText().toString());
                // Region is optional and is sent only when it has been filled in.
                if (region.length() > 0) {
                    request.addParam("region", region.getText().toString());
                }
                // type_id is left out for the type equal to TransportType.getAnotherType(), so
                // only its name, volume and tonnage describe it.
                if (!transportType.equals(TransportType.getAnotherType())) {
                    request.addParam("type_id", transportType.getId());
                }
                isValid = true;
            }
        }

        @Override
        protected Response doInBackground(Void... voids) {
            if (!isValid) {
                return null;
            }
            if(photo != null) {
                // The bitmap is converted here, off the UI thread, and sent as a part named
                // registration with an image/jpg type.
                request.addPart(new Request.BlobPartDescription("registration", BitmapUtils.bitmapToData(photo), "image/jpg", "picture.jpeg"));
            }
            return Server.sendRequest(request);
        }

        @Override
        protected void onPostExecute(Response response) {
            progressDialog.dismiss();
            if (response != null && response.isSuccessful()) {
                // On success the current user is refreshed and a non-cancelable dialog is shown.
                // Its OK button finishes the activity, but only if the fragment is still attached.
                AuthorizationManager.getInstance().getCurrentUser().update();
                trackEvent(Analytics.TransportEvent.COURIER_VEHICLE_ADDED);
                new Messenger.MessageBuilder().setMessage(R.string.add_vehicle_success).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }).setCancelable(false).create().show();
            } else {
                // A null response, whether from failed validation or from Server.sendRequest,
                // lands here with a generic warning.
                MessageBox.show(R.string.fetch_messages_unknown_error, Icon.WARNING);
            }
        }
    }
}
