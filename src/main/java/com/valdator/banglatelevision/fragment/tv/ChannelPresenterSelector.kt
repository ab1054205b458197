/*
 * Supplies Leanback header presenters, handing back a new HeaderPresenter for every header item
 * whatever its type.
 */
package com.valdator.banglatelevision.fragment.tv

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

import com.valdator.banglatelevision.presenter.HeaderPresenter

class ChannelPresenterSelector : PresenterSelector() {
	override fun getPresenter(o: Any): Presenter {
		return HeaderPresenter()
	}
}
