/*
 * Shows the second tutorial screen. The bottom-left button goes back, and the bottom-right button
 * asks the view model to advance. The activity observes the view model's next-screen LiveData and
 * passes each emitted activity class to rootTo.
 */
package jp.co.zalralor.iot.droom.features.tutorials.tutorial2

import android.os.Bundle
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.ViewModelActivity
import jp.co.zalralor.iot.droom.utils.SafeObserver
import jp.co.zalralor.iot.droom.utils.goBack
import jp.co.zalralor.iot.droom.utils.rootTo
import kotlinx.android.synthetic.main.activity_tutorial_2.*
import kotlin.reflect.KClass

class Tutorial2Activity : ViewModelActivity<Tutorial2ViewModel>() {
    override fun viewModelClass() = Tutorial2ViewModel::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_2)
    }

    override fun onEvent() {
        // The observer is bound to this activity's lifecycle, so emissions arrive only while it is
        // active.
        mViewModel.nextScreen.observe(this, mNextScreenObserver)

        btnBottomLeft.setOnClickListener { goBack() }
        btnBottomRight.setOnClickListener { mViewModel.next() }
    }

    private val mNextScreenObserver = SafeObserver<KClass<*>> {
        rootTo(it)
    }
}
