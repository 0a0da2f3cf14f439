// Stand-in for the zbar barcode scanner's ZBarScannerView: no camera or decoder; a plain dark
// view that, while its camera is started, takes one scanned text through deliver (the test hook
// standing for a code held in front of the camera) and hands it to the app's ResultHandler.
// After a result the scanner waits until startCamera is called again.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ZBarScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler handler;
    private boolean scanning;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    public void startCamera() {
        scanning = true;
        invalidate();
    }

    public void stopCamera() {
        scanning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scanning) canvas.drawColor(0xff202020);
    }

    /** Test hook: a code with this text is scanned. Returns whether the app's handler got it. */
    public boolean deliver(String text) {
        if (!scanning || handler == null) return false;
        scanning = false;
        handler.handleResult(new Result(text));
        return true;
    }
}
