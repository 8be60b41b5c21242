/*
 * Stand-in for Flutter's FlutterActivity: the Flutter engine is a host program that is not rebuilt
 * here, so this is a plain Activity that lets the app's MainActivity be started.
 */
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
