/*
 * Swaps child fragments inside a container through the child fragment manager; goTo can record a
 * back-stack entry named after the fragment's class, which goBack then pops synchronously.
 */
package jp.co.zalralor.iot.droom.utils

import androidx.fragment.app.Fragment
import jp.co.zalralor.iot.droom.R

fun Fragment.goTo(fragment: Fragment, containerId: Int = R.id.main_container, addToBackStack: Boolean = true): Int {
    val transaction = this.childFragmentManager.beginTransaction()
    if (addToBackStack) transaction.addToBackStack(fragment.javaClass.simpleName)
    transaction.replace(containerId, fragment)
    // Returns the back-stack entry id, or a negative value when the transaction was not added to
    // the back stack.
    return transaction.commit()
}

fun Fragment.goBack(): Boolean {
    return childFragmentManager.popBackStackImmediate()
}
