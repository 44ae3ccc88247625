/*
 * Swaps the button's icon between ic_on while the service is Connected and ic_off for every other
 * state, and fades it in only when animation is requested and the state really changed, so a
 * repeated report of one state does not flicker.
 */
package com.evmevia.qatar.vpn.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import com.evmevia.qatar.vpn.R
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** The FAB that shows the service state: ON while connected, OFF otherwise. */
class ServiceButton(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {
    fun changeState(state: BaseService.State, previousState: BaseService.State, animate: Boolean) {
        setImageResource(if (state == BaseService.State.Connected) R.drawable.ic_on else R.drawable.ic_off)
        if (animate && state != previousState) startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
    }
}
