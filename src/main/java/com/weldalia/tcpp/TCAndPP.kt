package com.weldalia.tcpp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import com.weldalia.mykiauto2.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Terms and privacy: the terms a new user must accept before registering, and the same terms to
 * read again later. Agreement is kept on the phone, per app slug, in this component's own store:
 * the pending new user's agreement until the account is made, then the date each email agreed.
 */
class TCAndPP
{
    private var borderColor = DARK
    private var closeColor = Color.WHITE
    private var agreeColor = DARK
    private var agreeTextColor = Color.WHITE
    private var declineColor = Color.WHITE
    private var declineTextColor = DARK
    private var store: SharedPreferences? = null

    fun setColorAgree(background: String, text: String)
    {
        agreeColor = Color.parseColor(background)
        agreeTextColor = Color.parseColor(text)
    }

    fun setColorBorderAndClose(border: String, close: String)
    {
        borderColor = Color.parseColor(border)
        closeColor = Color.parseColor(close)
    }

    fun setColorDecline(background: String, text: String)
    {
        declineColor = Color.parseColor(background)
        declineTextColor = Color.parseColor(text)
    }

    /** Shows the terms to accept, unless the new user has already agreed on this phone. */
    fun startTCAndPPOnStartRegister(activity: Activity, lang: String?)
    {
        val sp = store(activity)
        store = sp
        if (isNewUserAgreed()) return
        val res = localized(activity, lang)
        val dialog = AlertDialog.Builder(activity)
                .setTitle(res.getString(R.string.terms_cond))
                .setMessage(res.getString(R.string.tcpp_terms_text))
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.tcpp_agree)) { _, _ -> sp.edit().putBoolean(newUserKey(sp), true).commit() }
                .setNegativeButton(res.getString(R.string.tcpp_decline)) { _, _ -> sp.edit().putBoolean(newUserKey(sp), false).commit() }
                .show()
        decorate(dialog, agreeColor, agreeTextColor)
    }

    fun isNewUserAgreed(): Boolean
    {
        val sp = store ?: return false
        return sp.getBoolean(newUserKey(sp), false)
    }

    /** The account is made: records when this email agreed, and the next new user is asked again. */
    fun onConfirmRegistration(activity: Activity?, email: String?)
    {
        val sp = store(activity ?: return)
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        sp.edit().putString(emailKey(sp, email), now).putBoolean(newUserKey(sp), false).commit()
    }

    /** Shows the terms to read, with the date this email agreed to them when the phone has it. */
    fun readTC(activity: Activity?, email: String?, lang: String?)
    {
        read(activity, email, lang, R.string.terms_cond, R.string.tcpp_terms_text)
    }

    /** Shows the privacy policy to read, with the date this email agreed to it when the phone has it. */
    fun readPP(activity: Activity?, email: String?, lang: String?)
    {
        read(activity, email, lang, R.string.privacy_pol, R.string.tcpp_privacy_text)
    }

    private fun read(activity: Activity?, email: String?, lang: String?, title: Int, body: Int)
    {
        val act = activity ?: return
        val sp = store(act)
        val res = localized(act, lang)
        val agreed = sp.getString(emailKey(sp, email), null)
        val text = res.getString(body) +
                if (agreed == null) "" else "\n\n" + res.getString(R.string.tcpp_agreed_by, email, agreed)
        val dialog = AlertDialog.Builder(act)
                .setTitle(res.getString(title))
                .setMessage(text)
                .setPositiveButton(res.getString(R.string.ok), null)
                .show()
        decorate(dialog, borderColor, closeColor)
    }

    /** A white frame in the border colour, the positive button in the given colours. */
    private fun decorate(dialog: AlertDialog, positive: Int, positiveText: Int)
    {
        val frame = GradientDrawable()
        frame.setColor(Color.WHITE)
        frame.setStroke(BORDER_WIDTH, borderColor)
        dialog.window?.setBackgroundDrawable(frame)
        paint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positive, positiveText)
        paint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), declineColor, declineTextColor)
    }

    private fun paint(button: Button?, background: Int, text: Int)
    {
        button?.setBackgroundColor(background)
        button?.setTextColor(text)
    }

    /** The app's resources in the given language; the activity's own when none is given. */
    private fun localized(activity: Activity, lang: String?): Resources
    {
        if (lang.isNullOrEmpty()) return activity.resources
        val conf = Configuration(activity.resources.configuration)
        conf.setLocale(Locale(lang))
        return activity.createConfigurationContext(conf).resources
    }

    companion object
    {
        private const val STORE = "tcpp"
        private const val SLUG = "slug"
        private const val AGREED = "agreed_"
        private const val BORDER_WIDTH = 4
        private const val DARK = 0xFF333333.toInt()

        private fun store(context: Context): SharedPreferences
        {
            return context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        }

        private fun slug(sp: SharedPreferences): String
        {
            return sp.getString(SLUG, "") ?: ""
        }

        /** The pending new user's agreement. */
        private fun newUserKey(sp: SharedPreferences): String
        {
            return AGREED + slug(sp)
        }

        /** When this email agreed. */
        private fun emailKey(sp: SharedPreferences, email: String?): String
        {
            return newUserKey(sp) + "_" + email
        }

        /** Names the app whose terms these are; agreements are kept apart per slug. */
        @JvmStatic
        fun setSlug(context: Context, slug: String)
        {
            store(context).edit().putString(SLUG, slug).commit()
        }
    }
}
