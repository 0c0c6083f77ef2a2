package jp.co.zalralor.iot.droom.base

import android.os.Bundle

import androidx.lifecycle.AndroidViewModel

import jp.co.zalralor.iot.droom.utils.obtainViewModel

import kotlin.reflect.KClass

/**
 * Custom Activity with dedicated ViewModel for quick implementation
 */
abstract class ViewModelActivity<T : AndroidViewModel> : BaseActivity() {

    lateinit var mViewModel: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so onEvent in onPostCreate already sees it initialized.
        mViewModel = obtainViewModel(this, viewModelClass().java)
    }

    /**
     * Welcome to Kotlin reflection, [KClass]
     */
    abstract fun viewModelClass(): KClass<*>
}
