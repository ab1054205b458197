/*
 * Shows the static terms screen by inflating fragment_terms; it holds no state and sets no
 * listeners.
 */
package com.valdator.banglatelevision.fragment.phone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valdator.banglatelevision.R

class TermsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms, null, false)
    }
}
