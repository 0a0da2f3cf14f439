/*
 * Saves edits from a tracker info dialog. The listener reads the nickname and password fields,
 * stops on either being empty, then copies the temporary picture preference to this tracker's key
 * and sends the update through TrackerApi. On success it hops to the main looper to toast, flag
 * Utils.refresh and rewrite the tracker's entry in the stored "devices" JSON array. The Ref
 * holders let the creator of the listener read the submitted values afterwards.
 */
package com.weldalia.mykiauto2.fragments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import com.weldalia.mykiauto2.R
import com.weldalia.mykiauto2.networking.TrackerApi
import com.weldalia.mykiauto2.util.HandToast
import com.weldalia.mykiauto2.util.Utils
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * index must be the tracker's position in the "devices" array, because onSuccess overwrites that
 * slot.
 */
class TrackerInfoClickListener(private val fragment: BaseSettingsFragment, private val nickname: Ref.ObjectRef<String?>, private val phone: Ref.ObjectRef<String?>, private val pass: Ref.ObjectRef<String?>, private val tracker: JSONObject, private val ctx : Context, private val index: Int): View.OnClickListener {

    override fun onClick(v: View?) {

        nickname.element = fragment.dialog!!.findViewById<EditText>(R.id.info_et_tracker_nickname).text.toString()
        phone.element ="000"
        pass.element = fragment.dialog!!.findViewById<EditText>(R.id.info_et_tracker_pass).text.toString()

        // Returning here keeps the dialog open so the field error stays visible.
        if(nickname.element!=null && nickname.element!!.isEmpty()){
            fragment.dialog!!.findViewById<EditText>(R.id.info_et_tracker_nickname).error = fragment.getString(
                R.string.add_nickname_err
            )
            return
        }
        if(pass.element!=null && pass.element!!.isEmpty()){
            fragment.dialog!!.findViewById<EditText>(R.id.info_et_tracker_pass).error = fragment.resources.getString(R.string.enter_your_password_to_confirm)
            return
        }

        // This copy runs before the API call, so it sticks even when the request fails; with no
        // temp picture it stores "empty".
        fragment.prefs?.putString("picture_of_" + tracker.optString("id", "000"), fragment.prefs?.getString("picture_of_tracker_temp_pic", "empty") ?: "empty")

        TrackerApi(fragment.prefs).setTrackerInfo(tracker.optString("api", "no no"), tracker.optString("id", "000"), nickname.element, phone.element, pass.element, object: TrackerApi.ApiResult{
            override fun onError(errorMsg: String) {
                HandToast(ctx, errorMsg, HandToast.ERROR)
            }

            override fun onSuccess(response: JSONObject) {

                // The posted message makes handleMessage run once on the main thread, whatever
                // thread delivers onSuccess.
                object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        HandToast(ctx, "Updated", HandToast.INFO)
                        Utils.refresh = true
                        try {

                            tracker.put("name", nickname.element)
                            tracker.put("phone", phone.element)

                            // read old tracker info
                            val devs_old : String? = fragment.prefs!!.getString("devices", "[]")
                            val devices = JSONArray(devs_old)
                            // put(index, ...) replaces the entry; an index past the end pads the
                            // array with nulls.
                            devices.put(index, tracker)

                            fragment.prefs!!.putString("devices", devices.toString())

                        }catch (e: Exception){}
                    }
                }.sendEmptyMessage(1)

            }
        })

        // Dismissal happens once setTrackerInfo returns.
        if(fragment.dialog !=null){
            if(fragment.dialog!!.isShowing){
                fragment.dialog!!.dismiss()
            }
        }
    }

}
