/*
 * Full-screen camera scanner that reads a code and returns it to the calling activity. Two static
 * starters launch it, one with an order id and an address id for a check-in and one with point and
 * pack ids for a barcode scan, both using the same request code. onCreate reads the ids and places
 * a ZBarScannerView in the layout, and the camera runs only between onResume and onPause. The
 * first result goes back with the scanned text and all of the starting extras.
 */
package com.zenberel.delivery.ui.orders.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrScannerActivity extends BaseActivity implements ZBarScannerView.ResultHandler {
    public static final String EXTRA_ADDRESS_ID = "address_id";
    /**
     * Holds the same key as EXTRA_ADDRESS_ID, so the address id goes in and comes back under one
     * name.
     */
    private static final String ARGUMENT_ADDRESS_ID = "address_id";
    private static final String ARGUMENT_ORDER_ID = "order_id";
    public static final String EXTRA_CODE = "code";
    public static final String POINT_ID = "point_id";
    public static final String PACK_ID = "pack_id";

    private ZBarScannerView scannerView;
    private String orderId;
    private String addressId;

    public static void sendQrCheckin(Activity activity, Order order, String addressId) {
        Intent intent = new Intent(activity, QrScannerActivity.class);
        if (order != null) intent.putExtra(ARGUMENT_ORDER_ID, order.getId());
        if (addressId != null) intent.putExtra(ARGUMENT_ADDRESS_ID, addressId);
        // Both starters use request code REQUEST_CODE_CHECKIN_SCANNED, so only the returned extras
        // tell a check-in apart from a barcode scan.
        activity.startActivityForResult(intent, OrderDetailsActivity.REQUEST_CODE_CHECKIN_SCANNED);
    }

    public static void scanBarCode(Activity activity, String pointId, String packId) {
        Intent intent = new Intent(activity, QrScannerActivity.class);
        if (pointId != null) intent.putExtra(POINT_ID, pointId);
        if (packId != null) intent.putExtra(PACK_ID, packId);
        activity.startActivityForResult(intent, OrderDetailsActivity.REQUEST_CODE_CHECKIN_SCANNED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(ARGUMENT_ORDER_ID))
            orderId = getIntent().getStringExtra(ARGUMENT_ORDER_ID);

        if (getIntent().hasExtra(ARGUMENT_ADDRESS_ID))
            addressId = getIntent().getStringExtra(ARGUMENT_ADDRESS_ID);

        scannerView = new ZBarScannerView(this);
        setContentView(R.layout.activity_qr_signature);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.activity_qr_signature);
        contentFrame.addView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set on each resume, before the camera starts, so that results reach
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // Restarts the preview after the library delivers a result; the isFinishing check stops a
        // second result from being returned once finish has been called.
        scannerView.resumeCameraPreview(this);
        if (!isFinishing())
            returnValue(result.getContents());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    private void returnValue(String value) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CODE, value);
        intent.putExtra(EXTRA_ADDRESS_ID, addressId);
        // Copies every extra from the starting intent, so the caller also gets back order_id,
        // point_id and pack_id whenever they were supplied; address_id, when supplied, is written
        // again with the value it already had.
        intent.putExtras(getIntent());
        setResult(RESULT_OK, intent);
        finish();
    }
}
