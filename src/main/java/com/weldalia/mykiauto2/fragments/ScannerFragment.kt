/*
 * Shows a ZBar camera scanner view and passes each decoded code to the host activity, if that
 * activity implements OnFragmentInteractionListener. The camera runs from onResume to onPause. The
 * scanner view is created in onCreateView, so it exists before onResume uses it.
 */
package com.weldalia.mykiauto2.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class ScannerFragment : Fragment(), ZBarScannerView.ResultHandler {
    private var mScannerView: ZBarScannerView? = null
    /**
     * Non-null only while attached to a host that implements the interface; otherwise scan results
     * are dropped.
     */
    private var mListener: OnFragmentInteractionListener? = null

    interface OnFragmentInteractionListener {
        fun onScannerFragmentResult(text: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mScannerView = ZBarScannerView(activity as Context)
        return mScannerView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener)
            mListener = context
    }

    override fun onResume() {
        super.onResume()
        // The result handler is registered before the camera starts, so no decode is missed.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun handleResult(rawResult: Result) {
        var scannerResult = rawResult.contents
        // Keeps at most the first 14 characters; for example, a 20-character code is cut to its
        // first 14, and shorter codes pass unchanged.
        if (scannerResult.length > 14) {
            scannerResult = scannerResult.substring(0, 14)
        }
        if (mListener != null) {
            mListener!!.onScannerFragmentResult(scannerResult)
        }
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that results are not sent to an activity that has been detached.
        mListener = null
    }
}
