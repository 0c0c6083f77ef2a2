/*
 * Shows the first tutorial page: the bottom-left button is disabled, and the bottom-right button
 * calls the view model's next(). The activity observes nextScreen and navigates to whatever
 * activity class is emitted.
 */
package jp.co.zalralor.iot.droom.features.tutorials.tutorial1

import android.os.Bundle

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.common.controls.HRButton
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goTo

import kotlin.reflect.KClass

class Tutorial1Activity : ViewModelActivity<Tutorial1ViewModel>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_1)
    }

    override fun onEvent() {
        // The activity is the lifecycle owner, so emissions are delivered only while it is active
        // and observation ends when it is destroyed.
        mViewModel.nextScreen.observe(this, mNextScreenObserver)

        findViewById<HRButton>(R.id.btnBottomLeft).isEnabled = false
        findViewById<HRButton>(R.id.btnBottomRight).setOnClickListener {
            mViewModel.next()
        }
    }

    override fun viewModelClass(): KClass<*> {
        return Tutorial1ViewModel::class
    }

    private val mNextScreenObserver = SafeObserver<KClass<*>> {
        goTo(it)
    }
}
