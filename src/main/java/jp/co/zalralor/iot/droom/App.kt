package jp.co.zalralor.iot.droom

import android.app.Application

/** The application object; every ViewModel reads its strings through it. */
class App : Application()
