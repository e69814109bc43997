/*
 * Scans a QR code with the ZBar camera view and returns its text to the activity that launched
 * this screen. A caller starts it through sendQrCheckin, which puts the order id, address id and
 * last-point flag into the intent. onCreate reads the address id back. The camera runs between
 * onResume and onPause, and the first decoded result is returned with RESULT_OK before the
 * activity finishes.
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

/**
 * Окно сканирования qr-подписи, отсканированный код возвращается вызывающему активити
 */
public class QrSignatureActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

    /**
     * Uses the same "address_id" key as ARGUMENT_ADDRESS_ID, so the result intent names the
     * address the same way the launch intent did.
     */
    public static final String            EXTRA_ADDRESS_ID   = "address_id";
    private static final String           ARGUMENT_ORDER_ID  = "order_id";
    private static final String           ARGUMENT_ADDRESS_ID= "address_id";
    private static final String           ARGUMENT_IS_LAST_POINT = "last_point";
    public  static final String           EXTRA_CODE         = "code";

    private ZBarScannerView               scannerView;
    private String                        orderId;
    private String                        addressId;

    /**
     * Начать сканирование подписи
     *
     * @param activity       активити, вызывающее сканирование подписи
     * @param order          заказ
     * @param addressId      id адреса
     * @param isLastPoint    является ли точка последней
     */
    public static void sendQrCheckin(final Activity activity, final Order order, final String addressId, final boolean isLastPoint) {
        final Intent intent = new Intent(activity, QrSignatureActivity.class);
        intent.putExtra(ARGUMENT_ORDER_ID, order.getId());
        intent.putExtra(ARGUMENT_ADDRESS_ID, addressId);
        intent.putExtra(ARGUMENT_IS_LAST_POINT, isLastPoint);
        // The caller's onActivityResult receives request code REQUEST_CODE_CHECKIN_SCANNED with
        // EXTRA_CODE and EXTRA_ADDRESS_ID on RESULT_OK.
        activity.startActivityForResult(intent, OrderDetailsActivity.REQUEST_CODE_CHECKIN_SCANNED);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, orderId and addressId stay null, and the result later carries a null
        // address id.
        if (getIntent().getExtras() != null) {
            orderId = getIntent().getStringExtra(ARGUMENT_ORDER_ID);
            addressId = getIntent().getStringExtra(ARGUMENT_ADDRESS_ID);
        }

        // The scanner view is built in code and placed inside the layout's container, which is
        // found by id.
        scannerView = new ZBarScannerView(this);
        setContentView(R.layout.activity_qr_signature);
        final ViewGroup contentFrame = findViewById(R.id.activity_qr_signature);
        contentFrame.addView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set on every resume and paired with stopCamera in onPause, so the camera
        // is held only while this screen is in front.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(final Result result) {
        // Restarts the preview and re-attaches this handler so scanning can continue. The
        // isFinishing check below keeps a later scan from setting a second result once finish has
        // been called.
        scannerView.resumeCameraPreview(this);

        if (!isFinishing()) {
            sendQRCheckin(result.getContents());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Packs the scanned text and the address id into the result, then finishes so control returns
     * to the caller's onActivityResult.
     */
    private void sendQRCheckin(final String code) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_CODE, code);
        data.putExtra(EXTRA_ADDRESS_ID, addressId);
        setResult(RESULT_OK, data);
        finish();
    }
}
