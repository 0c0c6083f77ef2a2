/*
 * A fragment whose view model is created in onViewCreated, so mViewModel must not be read before
 * then. The shareViewModel flag is passed to obtainViewModel together with the class from
 * viewModelClass().
 */
package jp.co.zalralor.iot.droom.base

import android.os.Bundle
import android.view.View

import androidx.lifecycle.AndroidViewModel

import jp.co.zalralor.iot.droom.utils.obtainViewModel

import kotlin.reflect.KClass

abstract class ViewModelFragment<T: AndroidViewModel> : BaseFragment() {

    lateinit var mViewModel: T

    abstract val shareViewModel: Boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mViewModel = obtainViewModel(this, viewModelClass().java, shareViewModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    abstract fun viewModelClass() : KClass<*>
}
