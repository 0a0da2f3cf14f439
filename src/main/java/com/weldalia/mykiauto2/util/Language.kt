/*
 * Pairs each supported language code with the drawable of its flag; getLanguages builds a new list
 * on every call, in a fixed order starting with English.
 */
package com.weldalia.mykiauto2.util

import com.weldalia.mykiauto2.R

class Language(val stringRepresentation: String, val flagDrawableInt: Int) {
    companion object {
        fun getLanguages() : ArrayList<Language> {
            return arrayListOf(
                Language("en", R.drawable.flag_uk),
                Language("bg", R.drawable.flag_bg),
                Language("es", R.drawable.flag_es),
                Language("de", R.drawable.flag_de),
                Language("it", R.drawable.flag_it),
                Language("hu", R.drawable.flag_hu),
                Language("sr", R.drawable.flag_sr),
                Language("el", R.drawable.flag_el))
        }
    }
}
