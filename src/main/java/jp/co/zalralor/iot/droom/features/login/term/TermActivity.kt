/*
 * Shows a static terms screen, inflating its layout and titling the toolbar with the terms string.
 */
package jp.co.zalralor.iot.droom.features.login.term

import android.os.Bundle

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.base.BaseActivity
import kotlinx.android.synthetic.main.activity_term.*

class TermActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_term)

    setupToolbar(toolbar, R.string.term)
  }

  // Left empty: the screen reacts to no events.
  override fun onEvent() {

  }
}
